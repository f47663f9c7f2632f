/*
 * Wraps SharedPrefs behind a lazily created single instance that reads and writes string values by
 * key.
 */
package com.evtatro.android_independent_video_sdk.data.store;

import android.content.Context;

import com.evtatro.android_independent_video_sdk.storage.SharedPrefs;

/**
 * String settings kept in SharedPrefs, so they survive the process.
 */
public class KeyValueStore {
    private static KeyValueStore instance;
    private final Context context;

    private KeyValueStore(Context context) {
        this.context = context;
    }

    public static KeyValueStore getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context rather than the caller's, so the shared instance never
            // holds an Activity; the first caller decides it.
            instance = new KeyValueStore(context.getApplicationContext());
        }
        return instance;
    }

    public void put(String key, String value) {
        SharedPrefs.put(context, key, value);
    }

    /** "" when the key was never stored. */
    public String get(String key) {
        return (String) SharedPrefs.get(context, key, "");
    }
}
