package com.evtatro.android_independent_video_sdk;

/**
 * The host app's callbacks, called on the main thread by VideoListenerDispatcher.
 */
public interface IndependentVideoListener {
    /**
     * VideoAdLoader calls this after each request ends, and also at once when an ad is already
     * held.
     */
    void videoVailable(IndependentVideoAvailableState state);

    void videoDidLoadError(String message);

    void videoDidStartLoad();

    void videoPlayError(String message);

    void videoDidFinishLoad(boolean success);

    void videoWillPresent();

    void videoDidClosed();

    void videoCompletePlay();
}
