package com.evtatro.android_independent_video_sdk.util;

import android.util.Log;

/**
 * The SDK's log: messages only while enabled, errors always.
 */
public class SdkLog {
    private static final String TAG = "IndependentVideo";
    /**
     * Gates log() here and every LogConfigurator.e() call; error() ignores it.
     */
    public static boolean enabled = false;

    public static void log(String msg) {
        if (enabled) Log.d(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
