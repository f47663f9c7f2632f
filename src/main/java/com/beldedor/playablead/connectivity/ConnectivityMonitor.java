/*
 * Singleton that registers one connectivity-change broadcast receiver and forwards each change, as
 * connected and Wi-Fi flags, to a list of listeners. addListener and removeListener lock on the
 * list, and the receiver copies the list under the same lock before calling out, so listeners can
 * add or remove themselves during a callback. bindIntoConnectivity must run with a context before
 * any listener hears a change, and isBinded reports whether that registration succeeded.
 */
package com.beldedor.playablead.connectivity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.beldedor.channel.Util;
import com.beldedor.channel.utils.NetUtils;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityMonitor {

    private static ConnectivityMonitor instance;

    private BroadcastReceiver receiver;
    /**
     * Set only after registerReceiver succeeds, so a failed registration leaves room for another
     * bind attempt.
     */
    private boolean bound;
    private List<NetworkChangeListener> listeners;

    public static ConnectivityMonitor getInstance() {
        if (instance == null) {
            synchronized (ConnectivityMonitor.class) {
                if (instance == null) {
                    instance = new ConnectivityMonitor();
                }
            }
        }
        return instance;
    }

    public synchronized void addListener(NetworkChangeListener listener) {
        // The list is created lazily under the instance lock; removeListener returns early until
        // then.
        if (listeners == null) {
            listeners = new ArrayList<NetworkChangeListener>();
        }

        synchronized (listeners) {
            // A listener already present is not added twice.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void removeListener(NetworkChangeListener listener) {
        if (listeners == null) {
            return;
        }
        synchronized (listeners) {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        }
    }

    // 给网络连接的广播接收器赋予context
    public void bindIntoConnectivity(Context context) {

        if (bound) {
            return;
        }

        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // Both flags are computed once per broadcast, so every listener sees the same
                    // values.
                    boolean isConnected = Util.isNetworkAvailable(context);
                    boolean isWifi = NetUtils.getNetworkSubType(context) == ConnectivityManager.TYPE_WIFI;

                    if (listeners != null) {
                        ArrayList<NetworkChangeListener> copies = new ArrayList<NetworkChangeListener>();
                        synchronized (ConnectivityMonitor.this.listeners) {
                            // 复制一份
                            copies.addAll(ConnectivityMonitor.this.listeners);
                        }
                        for (NetworkChangeListener listener : copies) {
                            // An exception from one listener is printed and the remaining
                            // listeners are still called.
                            try {
                                // 监听连接的状态
                                listener.onNetWorkChanged(isConnected, isWifi);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        try {
            context.registerReceiver(receiver, filter);
            bound = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isBinded() {
        return bound;
    }

}
