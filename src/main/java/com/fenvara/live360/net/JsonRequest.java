/*
 * Fetches a JSON release document over HTTP with OkHttp and reports the outcome asynchronously
 * through a ResultCallback.
 */
package com.fenvara.live360.net;

import app.common.callback.ResultCallback;

import com.fenvara.intellitrack.R;
import com.fenvara.live360.MyApp;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class JsonRequest {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * Each JsonRequest owns its own OkHttpClient, so separate instances do not share a connection
     * pool.
     */
    private OkHttpClient client = new OkHttpClient();

    public JsonRequest(){

    }

    public void execute(final ResultCallback<Object, Exception> callback){

    }

    /**
     * GETs the release URL setting; the parsed JSON goes to onSuccess, any failure to onError. Both
     * run on OkHttp's thread.
     */
    public void getLatestRelease(final ResultCallback<Object, Exception> callback) {
        // The URL comes from a string resource read through the MyApp singleton, so MyApp must be
        // initialised before this call.
        Request request = new Request.Builder().url(MyApp.getInstance().getString(R.string.release_url)).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onError(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Try-with-resources closes the response and its body on every path, which
                // releases the connection back to OkHttp.
                try (Response r = response) {
                    // A non-2xx status such as 404 becomes an IOException, so it reaches onError
                    // instead of being parsed.
                    if (!r.isSuccessful()) {
                        throw new IOException("HTTP " + r.code());
                    }
                    // This reads the whole body into memory, and a body that is not a JSON object
                    // throws JSONException. An exception thrown by onSuccess itself is also caught
                    // below and reported to onError.
                    callback.onSuccess(new JSONObject(r.body().string()));
                } catch (Exception e) {
                    callback.onError(e);
                }
            }
        });
    }
}
