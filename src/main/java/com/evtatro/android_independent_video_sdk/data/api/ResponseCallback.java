package com.evtatro.android_independent_video_sdk.data.api;

/**
 * Exactly one of the two is called per request, on the main thread.
 */
public interface ResponseCallback<T> {
    void onSuccess(T data);

    /**
     * From DataRequester, errCode is ERROR_NETWORK or ERROR_BAD_ANSWER.
     */
    void onFailure(String msg, int errCode);
}
