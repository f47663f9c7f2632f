package com.beldedor.playablead.app;

/**
 * Receives a playable ad's events; registered with PlayableAdManager.setAdListener under the
 * loader's user id.
 */
public interface PlayableAdListener {

    void onAdLoaded();

    /**
     * A failed load reports here instead of onAdLoaded.
     */
    void onAdLoadFailed();

    void onAdDisplayed();

    void onAdClicked();

    void onAdClosed();
}
