/*
 * Keeps the log settings in static fields that every e() call shares; an instance is a builder
 * that stages changes and copies them over only in build(). A new builder starts from the current
 * tag and level, but thread and stack info start off, so building without setting them turns them
 * off.
 */
package com.evtatro.android_independent_video_sdk.util;

import android.content.Context;
import android.util.Log;

/**
 * Settings of the error log, applied by build(); e() writes while SdkLog.enabled.
 */
public class LogConfigurator {
    private static String tag = "IndependentVideo";
    private static boolean threadInfo;
    private static boolean stackInfo;
    private static char level = 'e';

    private String newTag = tag;
    private boolean newThreadInfo;
    private boolean newStackInfo;
    private char newLevel = level;

    public static LogConfigurator of(Context context) {
        return new LogConfigurator();
    }

    public LogConfigurator setThreadInfo(boolean threadInfo) {
        newThreadInfo = threadInfo;
        return this;
    }

    public LogConfigurator setStackInfo(boolean stackInfo) {
        newStackInfo = stackInfo;
        return this;
    }

    public LogConfigurator setTag(String tag) {
        newTag = tag;
        return this;
    }

    /** The lowest level written, one of v d i w e. */
    public LogConfigurator setLevel(char level) {
        newLevel = level;
        return this;
    }

    public void build() {
        tag = newTag;
        threadInfo = newThreadInfo;
        stackInfo = newStackInfo;
        level = newLevel;
    }

    public static void e(String msg) {
        write(tag, msg);
    }

    public static void e(String tag, String msg) {
        // The given tag is appended to the configured one, e.g. IndependentVideo plus Net gives
        // IndependentVideoNet.
        write(LogConfigurator.tag + tag, msg);
    }

    private static void write(String tag, String msg) {
        // Writing needs SdkLog.enabled and a level that is one of the letters v d i w e.
        if (!SdkLog.enabled || "vdiwe".indexOf(level) < 0) return;
        if (threadInfo) msg = "[" + Thread.currentThread().getName() + "] " + msg;
        // Element 2 of the trace is the caller of e(), since 0 is write and 1 is e. It is
        // prepended after the thread name, so it leads the message.
        if (stackInfo) msg = new Throwable().getStackTrace()[2] + " " + msg;
        Log.e(tag, msg);
    }
}
