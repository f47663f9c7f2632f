/*
 * Builds the two parameter maps sent with ad requests: user ids read from KeyValueStore, and
 * device and app details. refresh replaces both maps with new ones, so callers holding the old
 * maps keep the old values.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.content.Context;
import android.os.Build;

import com.evtatro.android_independent_video_sdk.data.store.KeyValueStore;

import java.util.HashMap;
import java.util.Map;

import cn.domob.android.deviceinfolib.DeviceInfoManager;

/**
 * The params every ad request and report carries. The maps are null until the first refresh.
 */
public class RequestParams {
    public static final String SDK_VERSION = "1.0";
    private final Context context;
    private Map<String, String> userParams;
    private Map<String, String> baseParams;

    RequestParams(Context context) {
        this.context = context;
    }

    /**
     * Both maps are filled before either field changes, so a reader never sees a new user map
     * beside an old base map.
     */
    public void refresh() {
        KeyValueStore store = KeyValueStore.getInstance(context);
        Map<String, String> user = new HashMap<String, String>();
        user.put("publish_id", store.get("publish_id"));
        user.put("user_id", store.get("user_id"));
        Map<String, String> base = new HashMap<String, String>();
        base.put("pkg", context.getPackageName());
        base.put("sdk_ver", SDK_VERSION);
        base.put("os_ver", Build.VERSION.RELEASE);
        base.put("model", Build.MODEL);
        // The emulator flag goes in as "true" or "false".
        base.put("emulator", String.valueOf(DeviceInfoManager.getInstance(context).isEmulator()));
        userParams = user;
        baseParams = base;
    }

    public Map<String, String> getUserParams() {
        return userParams;
    }

    public Map<String, String> getBaseParams() {
        return baseParams;
    }
}
