package com.beldedor.playablead.app;

/**
 * A listener that also hears whether a reward ad earned its reward.
 */
public interface PlayableRewardListener extends PlayableAdListener {

    void onAdReward();

    /**
     * Called instead of onAdReward when the ad ends without earning it; reason says why.
     */
    void onAdNoReward(String reason);
}
