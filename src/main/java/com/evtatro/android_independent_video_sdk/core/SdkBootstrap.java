/*
 * Keeps the application context statically and uses it to create the config and ad-loader
 * singletons, then to start device info collection. attach must run first; otherwise appContext is
 * null when initialize and start use it.
 */
package com.evtatro.android_independent_video_sdk.core;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.data.ConfigFacade;
import com.evtatro.android_independent_video_sdk.data.VideoAdLoader;

import cn.domob.android.deviceinfolib.DeviceInfoManager;

/**
 * Brings the SDK up at init: attach, then initialize, then start.
 */
public class SdkBootstrap {
    private static Context appContext;

    public static void attach(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void initialize() {
        ConfigFacade.getInstance(appContext);
        VideoAdLoader.getInstance(appContext);
    }

    public static void start() {
        DeviceInfoManager.getInstance(appContext).start();
    }
}
