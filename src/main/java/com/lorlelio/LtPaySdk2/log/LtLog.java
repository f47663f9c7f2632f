package com.lorlelio.LtPaySdk2.log;

import android.content.Context;
import android.util.Log;

/** The payment record: one log line per call of sendLog. */
public class LtLog {

    private static LtLog instance = null;

    private final String packageName;

    private LtLog(Context context) {
        // Only the package name is kept, not the Context.
        packageName = context.getPackageName();
    }

    /**
     * Synchronized so concurrent first calls build one instance; later calls ignore their context
     * and keep the first package name.
     */
    public static synchronized LtLog getInstance(Context context) {
        if (instance == null) {
            instance = new LtLog(context);
        }
        return instance;
    }

    /** result: 1 paid, 0 failed. Never throws, so a payment result is never lost to its log. */
    public void sendLog(int type, int point, String price, int result) {
        try {
            Log.i("LtLog", packageName + " type=" + type + " point=" + point + " price=" + price + " result=" + result);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
