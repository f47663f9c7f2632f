/*
 * Fans out SDK events to registered IndependentVideoListener objects through one shared
 * dispatcher. Each notify method walks the list in the order listeners were added and calls one
 * matching callback on each. The list is created on the first addListener, so any notify before
 * that does nothing. Adding the same listener twice makes it receive each event twice.
 */
package com.evtatro.android_independent_video_sdk.listener;

import com.evtatro.android_independent_video_sdk.IndependentVideoAvailableState;
import com.evtatro.android_independent_video_sdk.IndependentVideoListener;

import java.util.ArrayList;
import java.util.List;

public class VideoListenerDispatcher {
    /**
     * Stays null until the first addListener; every notify method checks for that.
     */
    private List<IndependentVideoListener> listeners;
    private static VideoListenerDispatcher instance;

    private VideoListenerDispatcher() {
    }

    /**
     * Creates the dispatcher on first use; the manager and the rest of the SDK then share this one
     * instance.
     */
    public static VideoListenerDispatcher getInstance() {
        if (instance == null)
            instance = new VideoListenerDispatcher();
        return instance;
    }

    public void notifyVideoAvailable(final IndependentVideoAvailableState state) {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoVailable(state);
        }
    }

    public void addListener(final IndependentVideoListener listener) {
        if (listeners == null) {
            listeners = new ArrayList<IndependentVideoListener>();
        }
        // No duplicate check is made: adding a listener again adds a second entry.
        listeners.add(listener);
    }

    public void notifyLoadError(final String message) {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoDidLoadError(message);
        }
    }

    public void notifyStartLoad() {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoDidStartLoad();
        }
    }

    public void removeListener(final IndependentVideoListener listener) {
        // List.remove drops only the first matching entry, so a listener added twice must be
        // removed twice.
        if (listeners != null)
            listeners.remove(listener);
    }

    public void notifyPlayError(final String message) {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoPlayError(message);
        }
    }

    public void notifyFinishLoad() {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            // Always reports true; this method has no way to signal a failed load.
            listener.videoDidFinishLoad(true);
        }
    }

    public void notifyWillPresent() {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoWillPresent();
        }
    }

    public void notifyClosed() {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoDidClosed();
        }
    }

    public void notifyCompletePlay() {
        if (listeners == null) return;
        for (IndependentVideoListener listener : listeners) {
            listener.videoCompletePlay();
        }
    }
}
