/*
 * Fetches the signed-in user's accounts from the Graph API on a background thread, using the SDK's
 * current access token. It returns the parsed AccountsResponse, or null on any exception. A 400
 * status or an empty body logs the user out and broadcasts a local intent asking the app to show
 * the login screen. The result still carries the body, which is null in the empty case.
 */
package com.talvevel.live.http.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.AccountsResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Response;
import retrofit.Retrofit;

public class AccountsTask extends AsyncTask<Void, Integer, AccountsResponse> {

    private Context context;

    public AccountsTask(Context context) {
        this.context = context;
    }

    @Override
    protected AccountsResponse doInBackground(Void... voids) {
        OkHttpClient okHttpClient = new OkHttpClient();
        okHttpClient.setReadTimeout(60, TimeUnit.SECONDS);
        okHttpClient.setConnectTimeout(10, TimeUnit.SECONDS);
        okHttpClient.setWriteTimeout(60, TimeUnit.SECONDS);

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl("https://graph.facebook.com")
                .addConverterFactory(JacksonConverterFactory.create())
                .client(okHttpClient)
                .build();

        FacebookService service = retrofit.create(FacebookService.class);
        Call<AccountsResponse> call;

        AccountsResponse body;
        try {
            // If no access token is current, the getToken call throws. The catch below turns that
            // into a null result, and no logout or broadcast happens.
            call = service.getUserAccounts(AccessToken.getCurrentAccessToken().getToken());
            Response<AccountsResponse> response = call.execute();

            if (response.code() == 400 || response.body() == null) {
                LoginManager.getInstance().logOut();

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.talvevel.live.common.GO_TO_LOGIN_SCREEN"));
            }

            body = response.body();
        } catch (Exception e) {
            Log.e(AccountsTask.class.getName(), "", e);
            e.printStackTrace();


            body = null;
        }

        return body;
    }

}
