/*
 * Sends fire-and-forget HTTP requests by URL, with at most one live request per URL, and resends
 * them when the network comes back. request creates a UrlRequest only when the URL has no entry in
 * the requests map, and that entry stays until a response counts as success or no further try is
 * allowed. When the device is offline, startRequest subscribes the request to ConnectivityMonitor
 * instead of sending, and a later connected change calls startRequest again.
 */
package com.beldedor.playablead.request;

import android.text.TextUtils;

import com.beldedor.channel.Util;
import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.network.HttpRequestBase;
import com.beldedor.playablead.network.HttpRequestCallback;
import com.beldedor.playablead.connectivity.ConnectivityMonitor;
import com.beldedor.playablead.connectivity.NetworkChangeListener;

import java.net.HttpURLConnection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class UrlRequestManager {

    private static UrlRequestManager instance;

    /**
     * Maps URL to its live request; entries are added in createRequest and removed in
     * onHttpRequestCompleted.
     */
    private Map<String, HttpRequestCallback> requests;

    private UrlRequestManager() {
        requests = new ConcurrentHashMap<String, HttpRequestCallback>();
    }

    private void createRequest(String url) {
        UrlRequest request = new UrlRequest(url);
        // Stored before starting, so a repeat call for the same URL is ignored even while the
        // first request waits for a network.
        requests.put(url, request);
        request.startRequest();
    }

    public static UrlRequestManager getInstance() {
        if (instance == null) {
            synchronized (UrlRequestManager.class) {
                if (instance == null) {
                    instance = new UrlRequestManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so the check for an existing URL and the creation happen as one step; an empty
     * URL is ignored.
     */
    public synchronized void request(String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        if (!requests.containsKey(url)) {
            createRequest(url);
        }
    }

    class UrlRequest extends HttpRequestBase implements NetworkChangeListener, HttpRequestCallback {

        /**
         * True while this request is subscribed to ConnectivityMonitor, which prevents subscribing
         * twice.
         */
        private boolean registered;

        private String url;

        UrlRequest(String url) {
            this.url = url;
            setCallback(this);
        }

        private void registerConnectivityListener() {
            if (!registered) {
                registered = true;
                // Binds the monitor with the stored application context if nothing has bound it
                // yet.
                if (!ConnectivityMonitor.getInstance().isBinded()) {
                    ConnectivityMonitor.getInstance().bindIntoConnectivity(AppContext.getContext());
                }
                ConnectivityMonitor.getInstance().addListener(this);
            }
        }

        @Override
        public boolean canRequestIfParamNull() {
            return true;
        }

        @Override
        public boolean canTryAgain() {
            // A retry is allowed only while fewer than 5 tries have been made and a context and
            // network are both available; 4 tries allow one more, 5 do not.
            return getTryTimes() < 5 && AppContext.getContext() != null && Util.isNetworkAvailable(AppContext.getContext());
        }

        @Override
        public boolean canCache() {
            return true;
        }

        @Override
        public Map getParamter() {
            return null;
        }

        @Override
        public String getUrl() {
            return url;
        }

        @Override
        public String getUserAgent() {
            return null;
        }

        @Override
        public void onRequestFailed(Exception ex) {

        }

        @Override
        public boolean onHttpRequestCompleted(String responseStr, int status) {
            // A non-200 status still counts as success when the body is a JSON object with "code"
            // equal to 200; for example status 500 with body {"code":200} is accepted.
            boolean isOk = status == HttpURLConnection.HTTP_OK;
            if (!isOk) {
                if (responseStr == null) {
                    isOk = false;
                } else {
                    try {
                        JSONObject responseJson = new JSONObject(responseStr);
                        if (responseJson != null && responseJson.has("code") && responseJson.getInt("code") == 200) {
                            isOk = true;
                        } else {
                            isOk = false;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        isOk = false;
                    }
                }
            }
            // On success or when no retry remains, the URL is freed for a future request call and
            // the connectivity listener is removed.
            if (isOk || !canTryAgain()) {
                requests.remove(url);

                if (registered) {
                    registered = false;
                    ConnectivityMonitor.getInstance().removeListener(this);
                }
            }
            return isOk;
        }

        @Override
        public void onNetWorkChanged(boolean connected, boolean isWifi) {
            // Only a change to connected restarts the request; disconnects are ignored.
            if (connected) {
                startRequest();
            }
        }

        @Override
        public void startRequest() {
            // When offline, the request subscribes for connectivity changes instead of sending.
            if (AppContext.getContext() != null && Util.isNetworkAvailable(AppContext.getContext())) {
                super.startRequest();
            } else {
                if (!registered) {
                    registerConnectivityListener();
                }
            }
        }
    }

}
