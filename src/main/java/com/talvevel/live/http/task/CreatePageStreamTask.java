/*
 * Asks the Graph API to create a live stream through createPageStream, passing the task's first
 * two string arguments in order, and returns the parsed response body. Each run builds a fresh
 * OkHttp client with a 10-second connect timeout and 60-second read and write timeouts.
 */
package com.talvevel.live.http.task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.squareup.okhttp.OkHttpClient;
import com.talvevel.live.http.FacebookService;
import com.talvevel.live.http.json.CreateStreamResponse;

import java.util.concurrent.TimeUnit;

import retrofit.Call;
import retrofit.JacksonConverterFactory;
import retrofit.Retrofit;

public class CreatePageStreamTask extends AsyncTask<String, Integer, CreateStreamResponse> {

    private Context context;

    public CreatePageStreamTask(Context context) {
        this.context = context;
    }

    @Override
    protected CreateStreamResponse doInBackground(String... params) {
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
            // Fewer than two arguments throw here. That, and any network or parse failure, is
            // caught and gives a null result.
            call = service.createPageStream(params[0], params[1]);
            body = call.execute().body();
        } catch (Exception e) {
            Log.e(CreatePageStreamTask.class.getName(), "", e);
            e.printStackTrace();

            body = null;
        }

        return body;
    }

}
