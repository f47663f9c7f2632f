/*
 * Builds the fields an ad request posts: the caller's affkey, the app package, the SDK version,
 * the OS release, the device model and the GAID taken from DeviceInfoHelper.
 */
package com.beldedor.playablead.business;

import android.content.Context;
import android.os.Build;

import com.beldedor.ads.tool.DeviceInfoHelper;

import java.util.HashMap;

/**
 * The fields posted with an ad request.
 */
public final class RequestParams {

    /**
     * Returns a new map on each call, filled from the context and Build at call time; affkey is
     * stored exactly as given.
     */
    public static HashMap<String, String> build(Context context, String affkey) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("affkey", affkey);
        params.put("pkg", context.getPackageName());
        params.put("sdk_ver", SdkConfig.VERSION);
        params.put("os_ver", Build.VERSION.RELEASE);
        params.put("model", Build.MODEL);
        params.put("gaid", DeviceInfoHelper.getGaid(context));
        return params;
    }
}
