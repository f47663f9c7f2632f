package com.evtatro.android_independent_video_sdk;

/**
 * Whether a loaded ad can be shown.
 */
public enum IndependentVideoAvailableState {
    /**
     * VideoAdLoader sends AVAILABLE on load, or at once while holding an ad; UNAVAILABLE after the
     * last failed try.
     */
    AVAILABLE,
    UNAVAILABLE
}
