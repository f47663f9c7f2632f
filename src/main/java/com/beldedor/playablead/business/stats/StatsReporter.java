/*
 * Sends a loader's request, fill and error events to BeldedorAnalysis, each as one named event
 * with a string map of its arguments. adType numbers are sent as decimal text, so adType 3 goes
 * out as "3".
 */
package com.beldedor.playablead.business.stats;

import android.content.Context;

import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events of a loader's requests: each sends one named event with its arguments.
 */
public final class StatsReporter {

    public static void reportRequest(Context context, String affkey, int adType, String cpApId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("affkey", affkey);
        params.put("adType", String.valueOf(adType));
        params.put("cpApId", cpApId);
        BeldedorAnalysis.onEvent(context, "request", params);
    }

    /**
     * Needs a non-null model, since its name and adType are read directly. reportError below
     * likewise reads the model's adType.
     */
    public static void reportFill(Context context, PlayableAdModel model, String cpApId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ad", model.name);
        params.put("adType", String.valueOf(model.adType));
        params.put("cpApId", cpApId);
        BeldedorAnalysis.onEvent(context, "fill", params);
    }

    public static void reportError(Context context, PlayableAdModel model, String advertiser, String cpApId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("adType", String.valueOf(model.adType));
        params.put("advertiser", advertiser);
        params.put("cpApId", cpApId);
        BeldedorAnalysis.onEvent(context, "error", params);
    }
}
