/*
 * Creates a live stream for the current user through createUserStream, authenticating with the
 * SDK's current access token. It returns the parsed response, or null on failure. Each run builds
 * its own OkHttp client and Retrofit instance against the Graph API base address.
 */
package com.talvevel.live.http.task;

import android.content.Context;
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

public class CreateUserStreamTask extends AsyncTask<Void, Integer, CreateStreamResponse> {

    private Context context;

    public CreateUserStreamTask(Context context) {
        this.context = context;
    }

    @Override
    protected CreateStreamResponse doInBackground(Void... voids) {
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
            // With no current access token the chained getToken call throws. The catch logs it and
            // the task yields null instead of crashing.
            call = service.createUserStream(AccessToken.getCurrentAccessToken().getToken());
            body = call.execute().body();
        } catch (Exception e) {
            Log.e(CreateUserStreamTask.class.getName(), "", e);
            e.printStackTrace();

            body = null;
        }

        return body;
    }

}
