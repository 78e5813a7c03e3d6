// Stand-in for the Facebook login SDK's LoginManager. The login dialog belongs to Facebook's app
// (the host) and is not rebuilt: it is started for a result, and its answer (extras access_token
// and expires_in seconds, or error) comes back through CallbackManager.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.Date;

public class LoginManager {

    public static final int LOGIN_REQUEST_CODE = 0xface;
    public static final String ACTION_LOGIN = "com.facebook.LOGIN";

    private static final LoginManager INSTANCE = new LoginManager();

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<LoginResult> callback) {
        callbackManager.registerCallback(LOGIN_REQUEST_CODE, new CallbackManager.ResultCallback() {
            @Override
            public void onActivityResult(int resultCode, Intent data) {
                if (data != null && data.hasExtra("error")) {
                    callback.onError(new FacebookAuthorizationException(data.getStringExtra("error")));
                } else if (resultCode != Activity.RESULT_OK || data == null) {
                    callback.onCancel();
                } else {
                    // A missing or zero expires_in makes the token expire at once here, while the
                    // SDK treats zero as never expiring.
                    AccessToken token = new AccessToken(data.getStringExtra("access_token"), new Date(System.currentTimeMillis() + 1000L * data.getLongExtra("expires_in", 0)));
                    AccessToken.setCurrentAccessToken(token);
                    // The SDK's LoginResult also lists recently granted and denied permissions;
                    // this one holds only the token.
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(ACTION_LOGIN);
        intent.putExtra("scope", TextUtils.join(",", permissions));
        activity.startActivityForResult(intent, LOGIN_REQUEST_CODE);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
