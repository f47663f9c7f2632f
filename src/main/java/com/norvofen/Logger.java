/*
 * Gates all logging behind one static flag, openLog, which starts false and is raised either by
 * initLog when a marker file is present or by openLogging unconditionally. Each level method
 * writes to the Android log under one shared tag only while the flag is on. println and
 * printStackTrace follow the same gate, though printStackTrace also prints to standard error.
 */
package com.norvofen;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class Logger {

    /**
     * Once true, it stays true across later initLog calls, because a missing file leaves it
     * unchanged; only an exception inside initLog resets it.
     */
    private static boolean openLog = false;

    private static final String TAG = "AD_Logger";

    /**
     * All five level methods, d through v, log at error priority through Log.e, so they differ
     * only in name.
     */
    public static void d(String msg) {
        if (openLog) {
            Log.e(TAG, msg);
        }
    }
    public static void e(String msg) {
        if (openLog) {
            Log.e(TAG, msg);
        }
    }
    public static void i(String msg) {
        if (openLog) {
            Log.e(TAG, msg);
        }
    }
    public static void w(String msg) {
        if (openLog) {
            Log.e(TAG, msg);
        }
    }

    public static void v(String msg) {
        if (openLog) {
            Log.e(TAG, msg);
        }
    }

    public static void println(String msg) {
        if (openLog) {
            System.out.println(msg);
        }
    }

    /**
     * With logging off, only the standard stack trace print runs. With it on, the message and
     * trace go to the log and the print follows, unless the message is null, in which case nothing
     * is printed at all.
     */
    public static void printStackTrace(Exception e) {

        if(e == null || e.getStackTrace() == null) {
            return;
        }

        if (openLog) {
            if (e.getMessage() == null) {
                return;
            }

            Log.d(TAG, e.getMessage());
            Log.d(TAG, Log.getStackTraceString(e));

        }

        e.printStackTrace();
    }

    // Logging is switched on when a marker file exists on external storage
    public static void initLog(Context context){
        try{
            String mFile = Environment.getExternalStorageDirectory().getPath() + "/.aa/aa/aa/aaa.txt";
            File f = new File(mFile);
            if(f.exists()){
                openLog = true;
            }
        }catch (Exception e){
            openLog = false;
        }

    }

    public static void openLogging(){
        openLog = true;
    }

}
