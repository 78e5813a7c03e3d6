/*
 * Requests reactions through getReactions with the first two string arguments and the current
 * access token. It then records the third argument on the result through setType and returns it,
 * or null on failure.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.ReactionsResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;

public class GetReactionsTask extends AsyncTask<String, Integer, ReactionsResponse> {

    @Override
    protected ReactionsResponse doInBackground(String... params) {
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
        Call<ReactionsResponse> call;

        ReactionsResponse body;
        try {
            call = service.getReactions(params[0], params[1], AccessToken.getCurrentAccessToken().getToken());
            body = call.execute().body();
            // Three arguments are required. A null body makes setType throw and the catch returns
            // null, so any non-null result carries its type.
            body.setType(params[2]);
        } catch (Exception e) {
            Log.e(GetReactionsTask.class.getName(), "", e);


            body = null;
        }

        return body;
    }
}
