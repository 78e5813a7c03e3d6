/*
 * Hosts a paged setup flow and drives Facebook login for it. Fragments talk to the activity
 * through local broadcasts; the receiver registered in onCreate turns them into page changes,
 * login attempts or the exit dialog, and records the reached page in the static state field. A
 * login starts in loginViaFacebook and opens the SDK dialog. Its result comes back through
 * onActivityResult to the callback manager and then to a Graph me request. When every requested
 * permission is granted, the profile is saved to shared preferences and the user info page is
 * shown; otherwise the user is sent back to the login page and logged out.
 */
package com.talvevel.live.ui;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.talvevel.live.R;
import com.talvevel.live.broadcast.BroadcastService;
import com.talvevel.live.ui.fragment.adapter.SectionPagerAdapter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity {

    /**
     * Index of the page the flow has reached: set to 0 or 1 by the GO_TO broadcasts and to the
     * next index on NEXT_PAGE, whether or not the pager could actually move.
     */
    public static int state = 0;

    /**
     * Public and static, so shared across the process; set to true when a login dialog starts and
     * back to false once a login passes the permission check.
     */
    public static AtomicBoolean skipAutoLogin = new AtomicBoolean(false);
    private ViewPager viewPager;
    private SectionPagerAdapter sectionPagerAdapter;
    private CallbackManager facebookCallbackManager;

    // permissions requested from user
    private Set<String> permissions = new HashSet<String>() {
        {
            // Every one of these must come back with status granted in the Graph response, or
            // checkAllPermissions rejects the login.
            add("public_profile");
            add("publish_actions");
            add("manage_pages");
            add("publish_pages");
        }
    };
    // broadcast manager
    private LocalBroadcastManager localBroadcastManager;
    // broadcast receiver of messages from fragments
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the five actions added in initBroadcastManager are delivered here; an action
            // outside these cases falls through with no effect.
            switch (intent.getAction()) {
                case "com.talvevel.live.common.NEXT_PAGE":
                    // Keyed on the index of the page being entered: leaving page 0 asks the user
                    // info fragment to load, leaving page 1 asks the stream fragment to set up,
                    // and other pages send nothing.
                    switch (1 + viewPager.getCurrentItem()) {
                        case 1:
                            localBroadcastManager.sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT"));
                            break;
                        case 2:
                            localBroadcastManager.sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_STREAM_INIT"));
                            break;
                    }
                    state = 1 + viewPager.getCurrentItem();
                    // Moves forward only while a next page exists; for example with three pages,
                    // at index 2 state becomes 3 but the pager stays on index 2.
                    if (viewPager.getAdapter().getCount() > 1 + viewPager.getCurrentItem())
                        viewPager.setCurrentItem(1 + viewPager.getCurrentItem(), true);
                    break;
                case "com.talvevel.live.common.TRY_LOGIN":
                    loginViaFacebook();
                    break;
                case "com.talvevel.live.common.EXIT":
                    showExitDialog();
                    break;
                case "com.talvevel.live.common.GO_TO_USER_INFO":
                    state = 1;
                    viewPager.setCurrentItem(1, true);
                    break;
                case "com.talvevel.live.common.GO_TO_LOGIN_SCREEN":
                    state = 0;
                    viewPager.setCurrentItem(0, true);
                    break;
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Facebook is set up first so the callback manager exists before any login result can
        // arrive, and the pager is built before the receiver is registered because its handlers
        // use viewPager.
        initFacebook();
        initWidgets();
        initBroadcastManager();
        initBroadcastService();
    }

    private void initBroadcastService() {
        Intent intent = new Intent(this, BroadcastService.class);
        // Calling startService for a service that is already running does not create a second
        // instance; it only delivers the intent again.
        startService(intent);
    }

    private void initBroadcastManager() {
        IntentFilter intentFilter = new IntentFilter("com.talvevel.live.common.NEXT_PAGE");
        intentFilter.addAction("com.talvevel.live.common.EXIT");
        intentFilter.addAction("com.talvevel.live.common.TRY_LOGIN");
        intentFilter.addAction("com.talvevel.live.common.GO_TO_USER_INFO");
        intentFilter.addAction("com.talvevel.live.common.GO_TO_LOGIN_SCREEN");
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Paired with unregisterReceiver in onDestroy, so the receiver lives exactly as long as
        // this activity.
        localBroadcastManager.registerReceiver(receiver, intentFilter);

    }

    private void initWidgets() {
        // init page adapter
        sectionPagerAdapter = new SectionPagerAdapter(getSupportFragmentManager(), MainActivity.this);
        viewPager = (ViewPager) findViewById(R.id.container);
        viewPager.setAdapter(sectionPagerAdapter);
        viewPager.setOffscreenPageLimit(viewPager.getChildCount());

    }

    /**
     * Left empty so the back key neither finishes the activity nor changes pages; leaving goes
     * through the EXIT broadcast and its confirmation dialog.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Show exit dialog
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.dialog_close_message)
                .setPositiveButton(R.string.dialog_close_message_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        // Ends only this activity; the service started in onCreate is not stopped
                        // here.
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_close_message_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * init standard Facebook callback
     */
    private void initFacebook() {
        FacebookSdk.sdkInitialize(getApplicationContext());
        facebookCallbackManager = CallbackManager.Factory.create();
        // The callback fires only because onActivityResult forwards the login dialog's result to
        // facebookCallbackManager.
        LoginManager.getInstance().registerCallback(facebookCallbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        // get user's public info
                        requestProfileFields(loginResult.getAccessToken());
                    }

                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onError(FacebookException e) {
                        // Authorization errors that mention CONNECTION_FAILURE and all
                        // non-authorization errors show the same connection toast; other
                        // authorization errors go to the token check below.
                        if (e instanceof FacebookAuthorizationException) {
                            if (e.getMessage() != null && e.getMessage().contains("CONNECTION_FAILURE")) {
                                Toast.makeText(MainActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                            } else {
                                // With a stored token the login is retried from a logged-out
                                // state; after logOut the token is null, so a repeated failure
                                // ends silently instead of retrying again.
                                if (AccessToken.getCurrentAccessToken() != null) {
                                    LoginManager.getInstance().logOut();
                                    loginViaFacebook();
                                }
                            }
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.connection_error), Toast.LENGTH_LONG).show();
                        }
                    }
                });
    }

    /**
     * Try get information of user
     */
    private void requestProfileFields(AccessToken accessToken) {

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object, GraphResponse response) {
                        // A failed request can hand back a null object; checkAllPermissions then
                        // throws internally and returns false, so that case also ends in the
                        // logout branch.
                        if (checkAllPermissions(object)) {
                            // save user data in preferences
                            saveUserData(object);

                            // go to user info page
                            showUserInfoFragment();

                        } else {
                            // update UI
                            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_LOGIN_SCREEN"));
                            // show alert about not granted permissions
                            Toast.makeText(getApplicationContext(), getString(R.string.accept_all_permissions), Toast.LENGTH_LONG).show();
                            // user isn't appropriate
                            LoginManager.getInstance().logOut();
                        }
                    }

                });
        Bundle parameters = new Bundle();
        // Asks for the name, a large avatar and the permission list that checkAllPermissions
        // reads; saveUserData also reads id from the same object.
        parameters.putString("fields", "name,picture.type(large),permissions");
        request.setParameters(parameters);
        // Returns at once; the result arrives later in onCompleted, so nothing after this call
        // sees the profile.
        request.executeAsync();
    }

    /**
     * Check user permissions
     */
    private boolean checkAllPermissions(JSONObject response) {
        try {
            // Works on a copy so the permissions field stays whole for later logins.
            Set<String> set = new HashSet<>();
            set.addAll(permissions);

            // get permissions data
            JSONArray array = response.getJSONObject("permissions").getJSONArray("data");
            for (int index = 0; index < array.length(); index++) {
                JSONObject object = array.getJSONObject(index);
                // Each granted entry removes its name; for example if publish_pages comes back
                // declined it stays in the set, the set is not empty and the method returns false.
                if ("granted".equals(object.getString("status"))) {
                    set.remove(object.getString("permission"));
                }
            }
            if (set.isEmpty()) {
                return true;
            }
        } catch (Exception e) {
            // A missing permissions or data key, or a null response, lands here and counts as not
            // granted.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * load user info page
     */
    private void showUserInfoFragment() {
        // Cleared before navigating, marking the login just completed as finished.
        skipAutoLogin.set(false);
        // go to user info page
        localBroadcastManager.sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_USER_INFO"));
        // update user info
        localBroadcastManager.sendBroadcast(new Intent("com.talvevel.live.common.FRAGMENT_USER_INFO_INIT"));
    }

    /**
     * Saving user data in preferences
     */
    private void saveUserData(JSONObject object) {
        // PR_ and PR_DEF_ keys receive the same id, name and avatar here, on every successful
        // login.
        SharedPreferences preferences = getSharedPreferences("com.talvevel.live.common.PREFERENCES", MODE_PRIVATE);
        try {
            preferences.edit().putString("com.talvevel.live.common.PR_ID", object.getString("id"))
                    .putString("com.talvevel.live.common.PR_NAME", object.getString("name"))
                    .putBoolean("com.talvevel.live.common.PR_IS_USER", true)
                    .putString("com.talvevel.live.common.PR_DEF_ID", object.getString("id"))
                    .putString("com.talvevel.live.common.PR_DEF_NAME", object.getString("name"))
                    .commit();
            // Committed separately: if picture.data.url is missing, the id and name from the first
            // commit are already stored, but the exception skips the UPDATE_FACEBOOK_INFO
            // broadcast.
            preferences.edit().putString("com.talvevel.live.common.PR_AVATAR",
                    object.getJSONObject("picture").getJSONObject("data").getString("url"))
                    .putString("com.talvevel.live.common.PR_DEF_AVATAR",
                            object.getJSONObject("picture").getJSONObject("data").getString("url"))
                    .commit();


            // notify about updated Facebook info
            localBroadcastManager.sendBroadcast(new Intent("com.talvevel.live.common.UPDATE_FACEBOOK_INFO"));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * start login dialog
     */
    private void loginViaFacebook() {
        // Reset only in showUserInfoFragment, so a cancelled, failed or rejected login leaves this
        // true.
        skipAutoLogin.set(true);
        LoginManager.getInstance().logInWithReadPermissions(MainActivity.this, Arrays.asList(
                "public_profile," +
                        "publish_actions," +
                        "manage_pages," +
                        "publish_pages"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Required for the SDK's login result to reach the callback registered in initFacebook.
        facebookCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without this the local broadcast manager would keep a reference to the destroyed
        // activity's receiver.
        localBroadcastManager.unregisterReceiver(receiver);
    }

}
