// Stand-in for the ad network's banner: the ad network is not rebuilt here. The banner is a plain
// placeholder, one solid colour with the placement as its word; it reports displayed once it is
// attached to a window and clicked when tapped.
package com.beldedor.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import com.beldedor.ads.wrapper.banner.BeldedorBannerAdListener;

public class BeldedorBannerAd {

    private final TextView view;
    private BeldedorBannerAdListener listener;

    public BeldedorBannerAd(Activity activity, String placement) {
        view = Placeholder.view(activity, placement, Color.rgb(25, 60, 140), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClicked();
            }
        });
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                if (listener != null) listener.onDisplayed();
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        });
    }

    public void setBeldedorBannerAdListener(BeldedorBannerAdListener listener) {
        this.listener = listener;
    }

    public View getBannerView() {
        return view;
    }

    public void destroy() {
        listener = null;
    }
}
