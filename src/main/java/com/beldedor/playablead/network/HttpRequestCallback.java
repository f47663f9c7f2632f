package com.beldedor.playablead.network;

/**
 * Called on the request thread once per try; returning false allows another try while
 * canTryAgain() holds.
 */
public interface HttpRequestCallback {

    /**
     * One try's end: the body (null when none was read) and the HTTP status (-1 when none).
     * Answers whether the try succeeded.
     */
    boolean onHttpRequestCompleted(String responseStr, int status);
}
