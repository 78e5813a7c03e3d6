/*
 * Fetches live-view data for the first string argument through getLiveViews, with the current
 * access token. It returns the parsed LiveViewsResponse, or null on failure.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.LiveViewsResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;

public class GetLiveViewsTask extends AsyncTask<String, Integer, LiveViewsResponse> {

    @Override
    protected LiveViewsResponse doInBackground(String... params) {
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
        Call<LiveViewsResponse> call;

        LiveViewsResponse body;
        try {
            // A missing argument, missing token, network failure or parse failure all end in the
            // catch. The catch logs through Log.e only and returns null, so callers must handle a
            // null result.
            call = service.getLiveViews(params[0], AccessToken.getCurrentAccessToken().getToken());
            body = call.execute().body();
        } catch (Exception e) {
            Log.e(GetLiveViewsTask.class.getName(), "", e);


            body = null;
        }

        return body;
    }

}
