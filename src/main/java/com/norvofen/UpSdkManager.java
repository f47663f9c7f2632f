/*
 * Keeps one ad manager per activity, owning a banner, an interstitial and a rewarded video object
 * that the Init methods create and the Show methods display. The banner sits inside a full-screen
 * transparent FrameLayout that is added once to the activity's content, so hiding it just toggles
 * the container's visibility. ShowVideo and ShowAd do nothing when their ad is absent or not
 * ready, while ShowBanner creates a missing banner instead of showing it. Only a video reward is
 * reported outward, through Sdk4Unity.callback.
 */
package com.norvofen;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.beldedor.ads.BeldedorBannerAd;
import com.beldedor.ads.BeldedorInterstitialAd;
import com.beldedor.ads.BeldedorRewardVideoAd;
import com.beldedor.ads.wrapper.banner.BeldedorBannerAdListener;
import com.beldedor.ads.wrapper.interstitial.BeldedorInterstitialAdListener;
import com.beldedor.ads.wrapper.video.BeldedorRewardVideoAdListener;

public class UpSdkManager {

    /**
     * Replaced whenever getInstance sees a different activity, which drops the references to the
     * old manager's ads and container.
     */
    private static UpSdkManager Manager = null;

    private Activity context = null;
    private BeldedorBannerAd mBannerAd;
    private FrameLayout layout = null;
    private BeldedorInterstitialAd mInterstitialAd;
    private BeldedorRewardVideoAd mVideoAd;

    private UpSdkManager(Activity ctx){
        this.context = ctx;
    }

    /**
     * A call with another activity (e.g. one recreated on rotation) replaces the manager with a new
     * one bound to it, whose ads are created again by Sdk4Unity.init or, for the banner, ShowBanner.
     */
    public static UpSdkManager getInstance(Activity ctx) {
        if (Manager == null || Manager.context != ctx) {
            Manager = new UpSdkManager(ctx);
        }
        return Manager;
    }

    /**
     * Creates the container lazily on first use and attaches it with MATCH_PARENT in both
     * directions, so banner gravity is relative to the whole content area. Every call also makes
     * the container visible again, which undoes HideBanner.
     */
    protected FrameLayout GetBannerContainer() {
        if (layout == null) {
            layout = new FrameLayout(context.getApplicationContext());
            layout.setBackgroundColor(Color.TRANSPARENT);
            FrameLayout.LayoutParams fillParent = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            context.addContentView(layout, fillParent);
        }
        layout.setVisibility(View.VISIBLE);
        return layout;
    }

    /**
     * Nulls the field after destroy, so a later ShowBanner goes to InitBanner instead of reusing
     * the destroyed ad.
     */
    public void OnDestroyBanner(){
        if(mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
    }

    public void HideBanner(){
        if(layout != null) layout.setVisibility(View.GONE);
    }

    /**
     * Takes the video object from the library's getInstance with this activity, whereas the banner
     * and interstitial are built with constructors.
     */
    public void InitVideo(){
        mVideoAd = BeldedorRewardVideoAd.getInstance(context);
        mVideoAd.setBeldedorVideoAdListener(new BeldedorRewardVideoAdListener() {
            @Override
            public void onVideoAdDisplayed() {
                Logger.d("Video onVideoAdClosed");
            }

            @Override
            public void onVideoAdDontReward(String place) {
                Logger.d("Video onVideoAdDontReward");
            }

            // This is the only listener path that reaches Unity: a reward calls OnSuccess(1). If
            // setHandleName was never called, the callback is null and the reward is only logged.
            @Override
            public void onVideoAdReward() {
                Logger.d("Video onVideoAdReward");
                if(Sdk4Unity.callback != null)
                {
                    Sdk4Unity.callback.OnSuccess(1);
                }
            }

            @Override
            public void onVideoAdClicked() {
                Logger.d("Video onVideoAdClicked");
            }

            @Override
            public void onVideoAdClosed() {
                Logger.d("Video onVideoAdClosed");
            }
        });
    }

    /**
     * The placement name sent is always "video" whatever pos is. A missing or unready ad is
     * skipped with no callback.
     */
    public void ShowVideo(int pos){
        if (mVideoAd!= null && mVideoAd.isReady()) {
            mVideoAd.show("video");
        }
    }

    /**
     * Uses placement "full". Its listener only logs, so nothing about interstitials is reported to
     * Unity.
     */
    public void InitAd(){
        mInterstitialAd = new BeldedorInterstitialAd(context, "full");
        mInterstitialAd.setBeldedorInterstitialAdListener(new BeldedorInterstitialAdListener() {
            @Override
            public void onDisplayed() {
                Logger.d("Ad onDisplayed");
            }

            @Override
            public void onClosed() {
                Logger.d("Ad onClosed");
            }

            @Override
            public void onClicked() {
                Logger.d("Ad onClicked");
            }
        });
    }

    public void ShowAd(int pos){
        if (mInterstitialAd != null && mInterstitialAd.isReady()) {
            mInterstitialAd.show();
        }
    }

    /**
     * Creates the ad object without attaching its view; ShowBanner adds the view to the container.
     */
    public void InitBanner(){
        mBannerAd = new BeldedorBannerAd(context, "banner");
        mBannerAd.setBeldedorBannerAdListener(new BeldedorBannerAdListener() {
            @Override
            public void onDisplayed() {
                Logger.d("Banner onDisplayed");
            }

            @Override
            public void onClicked() {
                Logger.d("Banner onClicked");
            }

        });
    }

    /**
     * When no banner exists, this call only creates one, so the banner appears on the next
     * ShowBanner rather than this one.
     */
    public void ShowBanner(int pos){
        if(mBannerAd != null) {
            try {
                // Converts 320 by 50 density-independent pixels to device pixels. For example,
                // density 2.0 gives 640 by 100, and the int cast drops any fraction.
                float density = context.getResources().getDisplayMetrics().density;
                FrameLayout.LayoutParams bannerParams = new FrameLayout.LayoutParams((int) (320 * density),
                        (int) (50 * density));
                bannerParams.gravity = getBannerGravity(0);
                // Adding a view that already has a parent throws; the catch removes it and
                // retries once.
                GetBannerContainer().addView(mBannerAd.getBannerView(), bannerParams);
            }catch (Exception e){
                Logger.printStackTrace(e);
                GetBannerContainer().removeView(mBannerAd.getBannerView());
                // The retry keeps the view's own layout params; if it fails too, it throws to the
                // caller.
                GetBannerContainer().addView(mBannerAd.getBannerView());
            }
        }else {
            InitBanner();
        }
    }

    /**
     * Maps position codes 0 to 9 to gravity flags. Codes 0 and 8 both give bottom centre, and any
     * other code keeps the bottom-centre default.
     */
    protected int getBannerGravity(int position) {
        int gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        switch (position) {
            case 0: //全屏底部
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 1: //左上角
                gravity = Gravity.TOP | Gravity.LEFT;
                break;
            case 2: //全屏顶部
                gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
                break;
            case 3: //右上角
                gravity = Gravity.TOP | Gravity.RIGHT;
                break;
            case 4: //左边中央
                gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
                break;
            case 5: //居中
                gravity = Gravity.CENTER;
                break;
            case 6: //右边中央
                gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                break;
            case 7: //左下角
                gravity = Gravity.BOTTOM | Gravity.LEFT;
                break;
            case 8: //底部
                gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                break;
            case 9: //右下角
                gravity = Gravity.BOTTOM | Gravity.RIGHT;
                break;
        }
        return gravity;
    }
}
