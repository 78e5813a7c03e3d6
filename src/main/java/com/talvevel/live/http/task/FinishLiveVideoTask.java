/*
 * Ends a live video through finishStream, sending the first string argument together with the
 * current access token. It returns the parsed body as a CreateStreamResponse, or null when
 * anything fails.
 */
package com.talvevel.live.http.task;

import android.os.AsyncTask;
import android.util.Log;

import com.facebook.AccessToken;
import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.CreateStreamResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;

public class FinishLiveVideoTask extends AsyncTask<String, Integer, CreateStreamResponse> {

    @Override
    protected CreateStreamResponse doInBackground(String... params) {
        // A new client per run, with a 10-second connect timeout and 60-second read and write
        // timeouts. Nothing is shared between tasks.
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
        Call<CreateStreamResponse> call;

        CreateStreamResponse body;
        try {
            // Needs at least one argument. A missing argument or missing token throws here and the
            // catch turns it into a null result.
            call = service.finishStream(params[0], AccessToken.getCurrentAccessToken().getToken());
            body = call.execute().body();


        } catch (Exception e) {
            Log.e(FinishLiveVideoTask.class.getName(), "", e);
            e.printStackTrace();

            body = null;
        }

        return body;
    }

}
