/*
 * Sends form posts to the ad server through NetClient and turns each answer into one callback.
 * post is the shared path: it builds the request on the caller's thread, makes the blocking call
 * on a new thread for each request, then posts onSuccess or onFailure to the main looper.
 * requestConfig adds a JSON parsing step on top, so a config request can fail in two ways, told
 * apart by the error codes.
 */
package com.evtatro.android_independent_video_sdk.data.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.dvx.net.NetClient;
import com.dvx.net.request.HttpRequest;
import com.evtatro.android_independent_video_sdk.model.ConfigInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * Server requests that need an answer. Each runs off the main thread; its callback comes back on
 * the main thread.
 */
public class DataRequester {
    /**
     * Passed to onFailure when the network call threw; the message holds the URL and the
     * exception.
     */
    public static final int ERROR_NETWORK = -1;
    /**
     * Passed to onFailure when an answer arrived but was not valid JSON.
     */
    public static final int ERROR_BAD_ANSWER = -2;

    public void requestConfig(Context context, final ResponseCallback<ConfigInfo> callback) {
        // The config request sends no parameters, and its answer is parsed on the main thread,
        // inside the success callback.
        post(ApiUrls.CONFIG, new HashMap<String, String>(), new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                try {
                    callback.onSuccess(new ConfigInfo(new JSONObject(data)));
                } catch (JSONException e) {
                    callback.onFailure("bad config: " + e.getMessage(), ERROR_BAD_ANSWER);
                }
            }

            @Override
            public void onFailure(String msg, int errCode) {
                callback.onFailure(msg, errCode);
            }
        });
    }

    /** Posts the params to AD and hands the answer's text on. */
    public void requestAd(Context context, Map<String, String> params, ResponseCallback<String> callback) {
        post(ApiUrls.AD, params, callback);
    }

    private void post(final String url, final Map<String, String> params, final ResponseCallback<String> callback) {
        final HttpRequest request = ((HttpRequest) new HttpRequest().url(url)).params(params);
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    final String data = NetClient.getInstance().call(request);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onSuccess(data);
                        }
                    };
                } catch (final Exception e) {
                    result = new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(url + ": " + e, ERROR_NETWORK);
                        }
                    };
                }
                // Each outcome is first wrapped as a Runnable, so exactly one is posted and the
                // callback never runs on the worker thread.
                new Handler(Looper.getMainLooper()).post(result);
            }
        }).start();
    }
}
