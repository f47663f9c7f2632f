/*
 * Sends one POST request per startRequest on a new thread and reports the outcome to the success
 * or fail listener, both called on that thread. A response is a success only when the status is
 * 200 and the body was read. Any other status, or any exception, becomes a fail. The running flag
 * brackets the network work, so it is already false when a listener runs.
 */
package com.beldedor.playablead.http;

import com.beldedor.playablead.http.listener.RequestFailListener;
import com.beldedor.playablead.http.listener.RequestSuccessListener;
import com.beldedor.playablead.util.FileUtil;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts a body to a URL off the main thread. HTTP 200 calls onSuccess with the response body,
 * anything else onFail; the listeners run on the request's thread.
 */
public class HttpRequest {

    private final String url;

    private String body;

    private RequestSuccessListener successListener;

    private RequestFailListener failListener;

    private volatile boolean running;

    public HttpRequest(String url) {
        this.url = url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setSuccessListener(RequestSuccessListener listener) {
        successListener = listener;
    }

    public void setFailListener(RequestFailListener listener) {
        failListener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public void startRequest() {
        // Set before the thread starts, so isRunning is true as soon as this returns. The
        // listeners are read only when the thread ends, so set them before calling this.
        running = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String result = null;
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(15000);
                    OutputStream out = conn.getOutputStream();
                    out.write(body == null ? new byte[0] : body.getBytes("UTF-8"));
                    out.close();
                    // An empty 200 body gives "" rather than null, so it still reaches onSuccess.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        result = FileUtil.readStream(conn.getInputStream());
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    result = null;
                }
                running = false;
                if (result != null) {
                    if (successListener != null) {
                        successListener.onSuccess(result);
                    }
                } else if (failListener != null) {
                    failListener.onFail();
                }
            }
        }, "PlayableHttpRequest").start();
    }
}
