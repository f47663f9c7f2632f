/*
 * Runs a GET request on a new thread, retrying with the same parameter map until a try succeeds or
 * canTryAgain says stop. Each try builds the URL afresh and reads the body from the normal or the
 * error stream. The callback then judges success from the body and status. Subclasses supply the
 * URL, parameters, user agent and retry policy, and hear of exceptions through onRequestFailed.
 */
package com.beldedor.playablead.network;

import com.beldedor.playablead.util.FileUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A GET request run off the main thread. Each try counts and ends in the callback, which tells
 * whether the try succeeded (without a callback, a status of 200 does); a try that fails is
 * repeated while canTryAgain() holds.
 */
public abstract class HttpRequestBase {

    private HttpRequestCallback callback;

    private volatile int tryTimes;

    public abstract boolean canRequestIfParamNull();

    public abstract boolean canTryAgain();

    public abstract boolean canCache();

    public abstract Map getParamter();

    public abstract String getUrl();

    public abstract String getUserAgent();

    public abstract void onRequestFailed(Exception ex);

    public void setCallback(HttpRequestCallback callback) {
        this.callback = callback;
    }

    public int getTryTimes() {
        return tryTimes;
    }

    public void startRequest() {
        final Map params = getParamter();
        // With null params and canRequestIfParamNull false, nothing runs and the callback is never
        // called.
        if (params == null && !canRequestIfParamNull()) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // canTryAgain is asked only after a failed try. A subclass that returned
                // getTryTimes() < 3 would get at most three tries.
                while (!tryOnce(params) && canTryAgain()) {
                }
            }
        }, "PlayableUrlRequest").start();
    }

    private boolean tryOnce(Map params) {
        tryTimes++;
        String body = null;
        int status = -1;
        try {
            StringBuilder url = new StringBuilder(getUrl());
            if (params != null) {
                for (Object key : params.keySet()) {
                    url.append(url.indexOf("?") < 0 ? '?' : '&').append(URLEncoder.encode(String.valueOf(key), "UTF-8"))
                            .append('=').append(URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8"));
                }
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (getUserAgent() != null) {
                conn.setRequestProperty("User-Agent", getUserAgent());
            }
            status = conn.getResponseCode();
            InputStream in = status < 400 ? conn.getInputStream() : conn.getErrorStream();
            if (in != null) {
                body = FileUtil.readStream(in);
            }
            conn.disconnect();
        } catch (Exception e) {
            // An exception still reaches the callback, with body null and status -1 unless the
            // status was read first.
            onRequestFailed(e);
        }
        return callback != null ? callback.onHttpRequestCompleted(body, status) : status == HttpURLConnection.HTTP_OK;
    }
}
