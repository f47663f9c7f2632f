// Stand-in for the ad network's banner listener (the ad network is not rebuilt here).
package com.beldedor.ads.wrapper.banner;

public interface BeldedorBannerAdListener {

    void onDisplayed();

    void onClicked();
}
