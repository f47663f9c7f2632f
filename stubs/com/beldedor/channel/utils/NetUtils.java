// Stand-in for the analytics SDK's network helper: it can't be had here. getNetworkSubType gives
// the active network's ConnectivityManager type, -1 when there is none.
package com.beldedor.channel.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetUtils {

    public static int getNetworkSubType(Context context) {
        NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info == null ? -1 : info.getType();
    }
}
