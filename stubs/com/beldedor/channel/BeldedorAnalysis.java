// Stand-in for the analytics SDK: it can't be had here. init keeps the product and channel ids;
// onEvent writes the event to the log (tag "BeldedorAnalysis") as "name {params}".
package com.beldedor.channel;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class BeldedorAnalysis {

    private static String productId;

    private static String channelId;

    public static void init(Context context, String product, String channel) {
        productId = product;
        channelId = channel;
    }

    public static void onEvent(Context context, String name, Map<String, String> params) {
        Log.i("BeldedorAnalysis", name + " " + params + " (product " + productId + ", channel " + channelId + ")");
    }
}
