/*
 * Shows the user screen: a banner ad, a bobbing poll icon, the name and avatar kept in shared
 * preferences, a create-poll button gated by an interstitial ad, and an accounts dialog. A
 * receiver registered in onCreate and removed in onDestroy handles FRAGMENT_USER_INFO_INIT by
 * rewiring widgets, fetching accounts with AccountsTask and calling ConfigKeeper.initConfig, and
 * handles UPDATE_FACEBOOK_INFO by closing the accounts dialog and redrawing name and avatar.
 * Atomic flags link asynchronous callbacks to earlier taps: started makes arriving accounts open
 * the dialog, and adStarted makes a freshly loaded ad show. Closing the interstitial preloads the
 * next one and broadcasts NEXT_PAGE.
 */
package com.talvevel.live.ui.fragment;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;
import com.talvevel.live.R;
import com.talvevel.live.common.CircleTransform;
import com.talvevel.live.common.ConfigKeeper;
import com.talvevel.live.http.json.AccountsResponse;
import com.talvevel.live.http.task.AccountsTask;
import com.talvevel.live.ui.fragment.adapter.AccountsListAdapter;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class UserInfoFragment extends Fragment implements View.OnClickListener {

    /**
     * Both dialogs are built on first open and then reused.
     */
    private Dialog infoDialog;
    private Dialog accountsDialog;
    /**
     * Runs the icon animation runnables; onDestroy removes all of them.
     */
    private Handler handler = new Handler();
    private InterstitialAd interstitialAd;
    /**
     * Direction of the next icon step: false moves it down by shift, true moves it up.
     */
    private AtomicBoolean upAnimation = new AtomicBoolean(false);
    /**
     * Set when the user asks for the interstitial before it has loaded, so onAdLoaded shows it
     * right away.
     */
    private AtomicBoolean adStarted = new AtomicBoolean(false);
    private AtomicBoolean adLoaded = new AtomicBoolean(false);
    /**
     * Set when the user taps change_to_page, so accounts arriving later open the dialog; cleared
     * when the dialog is shown or an interstitial closes.
     */
    private AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Keeps initWidgets from starting a second animation loop while one is already scheduled.
     */
    private AtomicBoolean animationStarted = new AtomicBoolean(false);
    /**
     * Static, so it outlives fragment instances and is shared by them; null until the first
     * non-null AccountsTask response.
     */
    private static List<AccountsResponse.Account> accounts;

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.talvevel.live.common.FRAGMENT_USER_INFO_INIT":
                    // Without a view there are no widgets; onCreateView sets up the next one.
                    if (getView() != null) {
                        initWidgets(getView());
                    }
                    // Accounts and config load even without a view, since the result goes to the
                    // static list.
                    initAccounts();
                    ConfigKeeper.getInstance(getActivity()).initConfig();
                    break;
                case "com.talvevel.live.common.UPDATE_FACEBOOK_INFO":
                    closeDialog(accountsDialog);
                    if (getView() != null) {
                        initFacebook(getView());
                    }
                    break;
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_user_info, container, false);
        initAdBanner(v);
        // Wiring here covers views built after the init broadcast; the receiver covers a view that
        // already exists.
        initWidgets(v);
        return v;
    }

    private void initAdBanner(View v) {
        AdView mAdView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    protected void initInterstitialAd() {
        // Each call builds a new ad and listener, replacing the previous instance.
        interstitialAd = new InterstitialAd(getActivity());
        interstitialAd.setAdUnitId(getString(R.string.ad_interstitial));
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                adLoaded.set(true);
                // A tap made while loading set adStarted, so the ad shows as soon as it arrives.
                if (adStarted.get())
                    interstitialAd.show();
            }

            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Resetting all three flags and preloading the next ad lets a later tap show one
                // at once through showInterstitialAd; NEXT_PAGE is sent only after the user closes
                // the ad.
                adStarted.set(false);
                adLoaded.set(false);
                started.set(false);
                interstitialAd.loadAd(new AdRequest.Builder().build());
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.NEXT_PAGE"));
            }
        });
    }

    protected void showInterstitialAd() {
        // Only initInterstitialAd creates the ad, so the first tap always takes the else branch:
        // adStarted becomes true, loading begins, and onAdLoaded shows it. After a close, the
        // reload sets adLoaded again when it finishes, and a tap then shows the ad directly.
        if (adLoaded.get()) {
            interstitialAd.show();
        } else {
            adStarted.set(true);
            initInterstitialAd();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT");
        filter.addAction("com.talvevel.live.common.UPDATE_FACEBOOK_INFO");
        // Registered in onCreate, before any view exists, so broadcasts can arrive while getView()
        // is null, which the receiver checks.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        // Removing queued runnables stops the animation loop from firing after destroy.
        handler.removeCallbacksAndMessages(null);
    }

    private void initWidgets(View v) {
        v.findViewById(R.id.create_poll).setOnClickListener(this);
        v.findViewById(R.id.change_to_page).setOnClickListener(this);
        v.findViewById(R.id.user_info_about).setOnClickListener(this);

        if (!animationStarted.get()) {
            animationStarted.set(true);
            startIconAnimation();
        }

        initFacebook(v);
    }

    // Moves the poll icon up and down every 500 ms while the view exists
    private void startIconAnimation() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The loop reschedules itself only while a view exists, so it stops once the view
                // is gone, and the next view's initWidgets starts it again.
                if (getView() != null) {
                    final View v = getView().findViewById(R.id.create_poll_icon);
                    if (!upAnimation.get()) {
                        // With a shift of 10 px, y goes from 100 to 110 on this tick and back to
                        // 100 on the next, since the flag flips each time.
                        v.setY(v.getY() + getResources().getDimensionPixelSize(R.dimen.shift));
                    } else {
                        v.setY(v.getY() - getResources().getDimensionPixelSize(R.dimen.shift));
                    }

                    upAnimation.set(!upAnimation.get());

                    startIconAnimation();
                } else {
                    // Clearing the flag lets the next initWidgets start a fresh loop.
                    animationStarted.set(false);
                }
            }
        }, 500);
    }

    private void initFacebook(View v) {
        SharedPreferences prefs = getContext().getSharedPreferences("com.talvevel.live.common.PREFERENCES", Context.MODE_PRIVATE);

        TextView userName = ((TextView) v.findViewById(R.id.user_info_name));
        // PR_IS_USER defaults to true, so with no stored flag the PR_DEF_NAME value is shown;
        // either key falls back to the unknown string.
        if (prefs.getBoolean("com.talvevel.live.common.PR_IS_USER", true)) {
            userName.setText(prefs.getString("com.talvevel.live.common.PR_DEF_NAME", getString(R.string.unknown)));
        } else {
            userName.setText(prefs.getString("com.talvevel.live.common.PR_NAME", getString(R.string.unknown)));
        }

        // The avatar is loaded only when PR_AVATAR exists, even in the branch that then reads
        // PR_DEF_AVATAR instead.
        if (prefs.contains("com.talvevel.live.common.PR_AVATAR")) {
            int size = getResources().getDimensionPixelSize(R.dimen.user_info_avatar_height);
            ImageView userAvatar = ((ImageView) v.findViewById(R.id.user_info_avatar));

            String image = prefs.getString("com.talvevel.live.common.PR_AVATAR", "");

            if (prefs.getBoolean("com.talvevel.live.common.PR_IS_USER", true)) {
                image = prefs.getString("com.talvevel.live.common.PR_DEF_AVATAR", "");
            }

            // Picasso loads the image asynchronously, resizes it to a size by size square, applies
            // CircleTransform and sets the result into the avatar view.
            Picasso
                    .with(getContext())
                    .load(image)
                    .resize(size, size)
                    .transform(new CircleTransform())
                    .centerInside()
                    .into(userAvatar);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.user_info_about:
                openInfoDialog();
                break;
            case R.id.create_poll:
                showInterstitialAd();
                break;
            case R.id.change_to_page:
                // started is set before the null check so that, if accounts are still loading, the
                // callback in initAccounts opens the dialog when they arrive.
                started.set(true);
                if(accounts != null){
                    showAccountDialog(accounts);
                }
                break;

            //dialog info
            case R.id.facebook:
                closeDialog(infoDialog);
                openWebLink(getString(R.string.facebook_link));
                break;
            case R.id.web:
                closeDialog(infoDialog);
                openWebLink(getString(R.string.talvevel_web));
                break;
            case R.id.tos:
                closeDialog(infoDialog);
                openWebLink(getString(R.string.tos_link));
                break;
            case R.id.dialog_info_cancel:
                closeDialog(infoDialog);
                break;

            //dialog accounts
            case R.id.dialog_accounts_cancel:
                closeDialog(accountsDialog);
                break;
        }
    }

    private void openWebLink(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void openInfoDialog() {
        if (infoDialog == null) {
            infoDialog = new Dialog(getActivity());
            infoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            infoDialog.setContentView(R.layout.dialog_info);

            infoDialog.findViewById(R.id.dialog_info_cancel).setOnClickListener(this);
            infoDialog.findViewById(R.id.facebook).setOnClickListener(this);
            infoDialog.findViewById(R.id.web).setOnClickListener(this);
            infoDialog.findViewById(R.id.tos).setOnClickListener(this);
        }

        infoDialog.show();
    }

    private void closeDialog(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null response keeps the previous accounts; the dialog opens only if the user already asked
     * for it and the fragment still has an activity.
     */
    private void initAccounts() {
        AccountsTask task = new AccountsTask(getContext()) {
            @Override
            protected void onPostExecute(AccountsResponse accountsResponse) {
                super.onPostExecute(accountsResponse);
                if (accountsResponse != null) {
                    accounts = accountsResponse.getData();
                    if(started.get() && getActivity() != null){
                        showAccountDialog(accounts);
                    }
                }
            }
        };
        task.execute();
    }

    private void showAccountDialog(List<AccountsResponse.Account> data) {
        // Dialog, list and adapter are built from the first data passed in; later calls only show
        // the existing dialog, so a newer accounts list does not reach it.
        if (accountsDialog == null) {
            accountsDialog = new Dialog(getActivity());
            accountsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            accountsDialog.setContentView(R.layout.dialog_accounts);

            addUserAccount(data);

            ListView listView = (ListView) accountsDialog.findViewById(R.id.dialog_accounts_list_content);
            listView.setAdapter(new AccountsListAdapter(getContext(), data));

            accountsDialog.findViewById(R.id.dialog_accounts_cancel).setOnClickListener(this);
        }

        // Clearing started keeps a later accounts response from reopening the dialog.
        started.set(false);
        accountsDialog.show();
    }

    // Puts the user's own account first in the list unless it is already there
    private void addUserAccount(List<AccountsResponse.Account> data) {
        SharedPreferences prefs = getContext().getSharedPreferences("com.talvevel.live.common.PREFERENCES", Context.MODE_PRIVATE);
        String userId = prefs.getString("com.talvevel.live.common.PR_DEF_ID", "");
        // Only the first entry is checked: an empty list, or one whose first id differs from
        // PR_DEF_ID, gets the user prepended, while a list already starting with that id is left
        // alone.
        if(data.size() <=0 || !data.get(0).getId().equals(userId)){
            AccountsResponse.Account account = new AccountsResponse.Account();
            account.setId(userId);
            account.setName(prefs.getString("com.talvevel.live.common.PR_DEF_NAME", ""));
            account.setUrl(prefs.getString("com.talvevel.live.common.PR_DEF_AVATAR", ""));
            account.setUser(true);
            // The list is changed in place, so the static accounts list gains the entry too; the
            // list must be mutable.
            data.add(0, account);
        }
    }
}
