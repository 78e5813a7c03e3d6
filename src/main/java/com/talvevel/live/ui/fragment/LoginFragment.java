/*
 * Shows the login screen with a banner ad, and on each resume wires its clicks and checks for
 * auto-login. When MainActivity.state is 0 it stores PR_IS_USER as true; if skipAutoLogin is also
 * false and the current Facebook access token exists and is unexpired, it posts GO_TO_USER_INFO
 * and then FRAGMENT_USER_INFO_INIT as local broadcasts. A background tap broadcasts TRY_LOGIN, and
 * the about button opens an info dialog, built once, whose buttons share this fragment's onClick,
 * dismiss the dialog and open web links.
 */
package com.talvevel.live.ui.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.facebook.AccessToken;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.talvevel.live.R;
import com.talvevel.live.ui.MainActivity;

public class LoginFragment extends Fragment implements View.OnClickListener {

    private Dialog infoDialog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        View v = inflater.inflate(R.layout.fragment_login, container, false);
        initAdBanner(v);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Wiring in onResume rather than onCreateView repeats the auto-login check each time the
        // fragment comes back to the front; getView() is set here because onCreateView has already
        // returned it.
        initWidgets(getView());
    }

    private void initAdBanner(View v) {
        AdView mAdView = (AdView) v.findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    private void initWidgets(View v) {
        v.findViewById(R.id.fragment_login_background_image).setOnClickListener(this);
        v.findViewById(R.id.user_info_about).setOnClickListener(this);

        if (MainActivity.state == 0) {
            SharedPreferences prefs = getContext().getSharedPreferences("com.talvevel.live.common.PREFERENCES", Context.MODE_PRIVATE);
            // commit writes synchronously, so the flag is stored before any broadcast below goes
            // out.
            prefs.edit().putBoolean("com.talvevel.live.common.PR_IS_USER", true).commit();
        }

        // Skip the login screen when a valid Facebook session already exists
        if (MainActivity.state == 0
                && !MainActivity.skipAutoLogin.get()
                && AccessToken.getCurrentAccessToken() != null
                && !AccessToken.getCurrentAccessToken().isExpired()) {

            // FRAGMENT_USER_INFO_INIT makes UserInfoFragment rebuild its widgets, load accounts
            // and initialise ConfigKeeper. Both go out once the pager has added its pages, so that
            // UserInfoFragment has registered its receiver.
            final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(getContext());
            // The manager is captured outside the runnable so run() does not call getContext(),
            // which can return null if the fragment is detached before the post runs.
            v.post(new Runnable() {
                @Override
                public void run() {
                    broadcasts.sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_USER_INFO"));
                    broadcasts.sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT"));
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // One listener serves both the screen and the info dialog, telling sources apart by view
        // id.
        switch (v.getId()) {
            case R.id.fragment_login_background_image:
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.talvevel.live.common.TRY_LOGIN"));
                break;
            case R.id.user_info_about:
                openInfoDialog();
                break;

            //dialog info
            case R.id.facebook:
                // The dialog is dismissed before the browser starts so it is closed when the user
                // returns.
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
        }
    }

    private void openWebLink(String url) {
        // startActivity throws ActivityNotFoundException when no installed app can view the URL.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    private void openInfoDialog() {
        // Built on first use and reused afterwards; later calls only show it again.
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

    private void closeDialog(Dialog dialog){
        // Any exception from dismiss, including a NullPointerException for a null dialog, is
        // printed and swallowed so the click handler does not throw.
        try{
            dialog.dismiss();
        } catch (Exception e ){
            e.printStackTrace();
        }
    }
}
