// Stand-in for the ad tool library's advertising-id lookup: Google Play services can't be had here.
// getGaid gives an id made once and kept in the app's preferences.
package com.beldedor.ads.tool;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceInfoHelper {

    public static synchronized String getGaid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("device_info", Context.MODE_PRIVATE);
        String gaid = prefs.getString("gaid", null);
        if (gaid == null) {
            gaid = UUID.randomUUID().toString();
            prefs.edit().putString("gaid", gaid).apply();
        }
        return gaid;
    }
}
