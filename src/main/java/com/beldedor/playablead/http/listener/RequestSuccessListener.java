package com.beldedor.playablead.http.listener;

/**
 * Called on the request's thread only after a 200 answer.
 */
public interface RequestSuccessListener {

    /** result is the response body, a String. */
    void onSuccess(Object result);
}
