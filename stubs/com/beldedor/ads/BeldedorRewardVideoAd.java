// Stand-in for the ad network's reward video: the ad network is not rebuilt here. It is always
// ready; showing it opens a dialog of one solid colour with the placement as its word, which
// reports displayed and, when it is closed, reward and then closed. One instance per activity.
package com.beldedor.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.beldedor.ads.wrapper.video.BeldedorRewardVideoAdListener;

public class BeldedorRewardVideoAd {

    private static BeldedorRewardVideoAd instance;

    private final Activity activity;
    private BeldedorRewardVideoAdListener listener;

    private BeldedorRewardVideoAd(Activity activity) {
        this.activity = activity;
    }

    public static BeldedorRewardVideoAd getInstance(Activity activity) {
        if (instance == null || instance.activity != activity) {
            instance = new BeldedorRewardVideoAd(activity);
        }
        return instance;
    }

    public void setBeldedorVideoAdListener(BeldedorRewardVideoAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return true;
    }

    public void show(String placement) {
        TextView view = Placeholder.view(activity, placement, Color.rgb(150, 30, 30), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onVideoAdClicked();
            }
        });
        Placeholder.showDialog(activity, view, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) {
                    listener.onVideoAdReward();
                    listener.onVideoAdClosed();
                }
            }
        });
        if (listener != null) listener.onVideoAdDisplayed();
    }
}
