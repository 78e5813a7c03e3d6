// Stand-in for the Facebook login SDK's GraphRequest: a GET on the Graph API (the stand-in server
// in stubs/graph), answered on the main thread.
package com.facebook;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final String path;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, String path, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.path = path;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public void executeAsync() {
        new AsyncTask<Void, Void, GraphResponse>() {
            @Override
            protected GraphResponse doInBackground(Void... voids) {
                Uri.Builder uri = Uri.parse("https://graph.facebook.com/" + path).buildUpon();
                for (String key : parameters.keySet()) {
                    uri.appendQueryParameter(key, parameters.getString(key));
                }
                uri.appendQueryParameter("access_token", accessToken.getToken());
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(uri.build().toString()).openConnection();
                    conn.setConnectTimeout(10000);
                    conn.setReadTimeout(30000);
                    if (conn.getResponseCode() >= 400) {
                        // Every failure here, this one and any exception below, gives only a null
                        // object; the SDK's GraphResponse also carries a FacebookRequestError
                        // describing it.
                        return new GraphResponse(null);
                    }
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        body.write(buffer, 0, n);
                    }
                    in.close();
                    return new GraphResponse(new JSONObject(body.toString("UTF-8")));
                } catch (Exception e) {
                    return new GraphResponse(null);
                }
            }

            @Override
            protected void onPostExecute(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        }.execute();
    }
}
