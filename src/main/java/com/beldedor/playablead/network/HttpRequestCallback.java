package com.beldedor.playablead.network;

public interface HttpRequestCallback {

    /** One try's end: the body (null when none was read) and the HTTP status (-1 when none). */
    void onHttpRequestCompleted(String responseStr, int status);
}
