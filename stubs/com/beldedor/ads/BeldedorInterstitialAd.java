// Stand-in for the ad network's interstitial: the ad network is not rebuilt here. It is always
// ready; showing it opens a dialog of one solid colour with the placement as its word, which
// reports displayed, clicked when tapped and closed when dismissed.
package com.beldedor.ads;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.beldedor.ads.wrapper.interstitial.BeldedorInterstitialAdListener;

public class BeldedorInterstitialAd {

    private final Activity activity;
    private final String placement;
    private BeldedorInterstitialAdListener listener;

    public BeldedorInterstitialAd(Activity activity, String placement) {
        this.activity = activity;
        this.placement = placement;
    }

    public void setBeldedorInterstitialAdListener(BeldedorInterstitialAdListener listener) {
        this.listener = listener;
    }

    public boolean isReady() {
        return true;
    }

    public void show() {
        TextView view = Placeholder.view(activity, placement, Color.rgb(20, 110, 50), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClicked();
            }
        });
        Placeholder.showDialog(activity, view, new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (listener != null) listener.onClosed();
            }
        });
        if (listener != null) listener.onDisplayed();
    }
}
