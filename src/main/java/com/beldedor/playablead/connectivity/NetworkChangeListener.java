/*
 * Callback for network changes, giving connectivity and whether it is Wi-Fi.
 */
package com.beldedor.playablead.connectivity;

public interface NetworkChangeListener {

    void onNetWorkChanged(boolean connected, boolean isWifi);
}
