/*
 * Shows a list of accounts, each row with a name and an avatar that Picasso loads into a recycled
 * or newly inflated view. The avatar URL has its "{size}" placeholder replaced with the avatar
 * dimension in pixels, both for display and for the value saved later, so the stored URL matches
 * what was shown. Tapping a row writes that account's details into shared preferences and then
 * sends a local broadcast, so listeners pick up the new account by reading the preferences.
 */
package com.talvevel.live.ui.fragment.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.http.json.AccountsResponse;

import java.util.List;

/**
 * Facebook account adapter.
 */
public class AccountsListAdapter extends ArrayAdapter<AccountsResponse.Account> {
    /**
     * Layout inflater for List item.
     */
    private LayoutInflater layoutInflater;

    /**
     * Application context.
     */
    private Context context;

    /**
     * Create adapter for Facebook account list.
     *
     * @param context  Context of application.
     * @param accounts Account list.
     */
    public AccountsListAdapter(Context context, List<AccountsResponse.Account> accounts) {
        // The -1 layout id is never used, because getView below inflates its own item layout
        // instead of relying on ArrayAdapter's default view creation.
        super(context, -1, accounts);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View result = convertView;

        // Reuses a recycled row when the list offers one, so every view it receives must already
        // have the account item layout.
        if (result == null) {
            result = layoutInflater.inflate(R.layout.list_item_account, parent, false);
        }

        final AccountsResponse.Account account = getItem(position);

        final ImageView imageView = (ImageView) result.findViewById(R.id.list_account_picture);
        // With a 48dp dimension on a density-2 screen this is 96, so "{size}" becomes "96" and
        // resize(96, 96) with centerInside fits the image inside that square.
        final int size = getContext().getResources().getDimensionPixelSize(R.dimen.list_item_account_avatar_size);
        Picasso.with(context).load(account.getUrl().replace("{size}", String.valueOf(size))).resize(size, size).centerInside().into(imageView);
        final TextView textView = (TextView) result.findViewById(R.id.list_account_name);
        textView.setText(account.getName());

        // The listener is set again on every bind so that a recycled row acts for the account it
        // now shows, not for the one it showed before.
        result.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selecting an account stores its id, name, token, avatar URL and user flag in
                // private preferences.
                SharedPreferences preferences = context.getSharedPreferences("com.talvevel.live.common.PREFERENCES", Context.MODE_PRIVATE);
                // commit() writes synchronously, so the new values are stored before the broadcast
                // below is sent.
                preferences.edit()
                        .putString("com.talvevel.live.common.PR_ID", account.getId())
                        .putString("com.talvevel.live.common.PR_NAME", account.getName())
                        .putString("com.talvevel.live.common.PR_TOKEN", account.getAccess_token())
                        .putString("com.talvevel.live.common.PR_AVATAR", account.getUrl().replace("{size}", String.valueOf(size)))
                        .putBoolean("com.talvevel.live.common.PR_IS_USER", account.isUser())
                        .commit();
                // The broadcast carries no extras, so receivers must read the account from the
                // preferences written above.
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvevel.live.common.UPDATE_FACEBOOK_INFO"));
            }
        });

        return result;
    }
}
