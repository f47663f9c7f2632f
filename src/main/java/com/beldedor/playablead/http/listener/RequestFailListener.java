/*
 * Called when an HttpRequest gets no 200 answer or throws.
 */
package com.beldedor.playablead.http.listener;

public interface RequestFailListener {

    void onFail();
}
