/*
 * Service that, while running, listens for package installs. It reports an install when the new
 * package matches the ad VideoAdLoader last handed out for showing. The receiver is registered in
 * onCreate and unregistered in onDestroy, so installs are seen only during the service's lifetime.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;

import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.VideoAdLoader;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

/**
 * Started at init. While it runs, the install of the last shown ad's package is reported.
 */
public class IndependentService extends Service {
    private final BroadcastReceiver installReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            VideoAdModel ad = VideoAdLoader.getInstance(context).getShownAd();
            if (ad != null && intent.getData() != null
                    && intent.getData().getSchemeSpecificPart().equals(ad.packageName)) {
                ReportManager.getInstance(context).reportAppInstall(ad.adItemId, ad.trackingToken);
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        IntentFilter filter = new IntentFilter(Intent.ACTION_PACKAGE_ADDED);
        filter.addDataScheme("package");
        registerReceiver(installReceiver, filter);
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(installReceiver);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Null because the service is only started, never bound.
        return null;
    }
}
