// Stand-in for the ad network's reward-video listener (the ad network is not rebuilt here).
package com.beldedor.ads.wrapper.video;

public interface BeldedorRewardVideoAdListener {

    void onVideoAdDisplayed();

    void onVideoAdDontReward(String place);

    void onVideoAdReward();

    void onVideoAdClicked();

    void onVideoAdClosed();
}
