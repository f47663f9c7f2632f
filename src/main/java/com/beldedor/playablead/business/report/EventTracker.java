/*
 * Sends analytics events about the recommended-ads list through BeldedorAnalysis, each tagged with
 * the placement. The public methods differ only in the event name and in the optional extra
 * argument they pass to send.
 */
package com.beldedor.playablead.business.report;

import android.content.Context;

import com.beldedor.channel.BeldedorAnalysis;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events of the recommended-ads list: each sends one named event with its arguments
 * and the placement.
 */
public final class EventTracker {

    /**
     * A null key sends only the placement. Otherwise key and value go in as one extra pair, so
     * trackAdIds sends ads=<adIds> alongside placement=<placement>.
     */
    private static void send(Context context, String event, String key, String value, String placement) {
        Map<String, String> params = new HashMap<String, String>();
        if (key != null) {
            params.put(key, value);
        }
        params.put("placement", placement);
        BeldedorAnalysis.onEvent(context, event, params);
    }

    public static void trackConfigLoaded(Context context, String placement) {
        send(context, "recommendConfigLoaded", null, null, placement);
    }

    public static void trackConfigLoadFailed(Context context, String placement) {
        send(context, "recommendConfigLoadFailed", null, null, placement);
    }

    public static void trackResourceDownloadFailed(Context context, String name, String placement) {
        send(context, "recommendResourceDownloadFailed", "ad", name, placement);
    }

    public static void trackAdIds(Context context, String adIds, String placement) {
        send(context, "recommendAdIds", "ads", adIds, placement);
    }
}
