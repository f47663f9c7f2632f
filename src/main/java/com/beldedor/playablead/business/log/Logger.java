package com.beldedor.playablead.business.log;

import android.util.Log;

/**
 * The SDK's log. log(msg, true) writes only while debug is on (the server's logLevel 2);
 * print always writes.
 */
public final class Logger {

    /**
     * Every log line shares this tag, so one logcat filter shows all SDK output.
     */
    private static final String TAG = "PlayableAd";

    private static boolean debug;

    /**
     * Applies to every later log(msg, true) call; calls made before it use the previous value.
     */
    public static void setDebug(boolean enable) {
        debug = enable;
    }

    /**
     * With debugOnly false the message is written whatever the debug setting is.
     */
    public static void log(String msg, boolean debugOnly) {
        if (debug || !debugOnly) {
            Log.d(TAG, msg);
        }
    }

    public static void print(String msg) {
        Log.i(TAG, msg);
    }
}
