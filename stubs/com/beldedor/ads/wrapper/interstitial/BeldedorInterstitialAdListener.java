// Stand-in for the ad network's interstitial listener (the ad network is not rebuilt here).
package com.beldedor.ads.wrapper.interstitial;

public interface BeldedorInterstitialAdListener {

    void onDisplayed();

    void onClosed();

    void onClicked();
}
