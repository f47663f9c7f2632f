/*
 * Turns each step of a shown playable ad into one BeldedorAnalysis.onEvent call. The event name is
 * the step, and the parameters are the model's name and resource id plus the placement.
 */
package com.beldedor.playablead.business.log;

import android.content.Context;

import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The analytics events of a shown playable ad: each sends one named event with the ad and its
 * placement.
 */
public final class EventLogger {

    /**
     * The parameter keys are "ad", "resource" and "placement". A null model throws
     * NullPointerException when its name is read.
     */
    private static void send(Context context, String event, PlayableAdModel model, String placement) {
        Map<String, String> params = new HashMap<String, String>();
        params.put("ad", model.name);
        params.put("resource", model.resourceId);
        params.put("placement", placement);
        BeldedorAnalysis.onEvent(context, event, params);
    }

    public static void logClose(Context context, PlayableAdModel model, String placement) {
        send(context, "close", model, placement);
    }

    public static void logReward(Context context, PlayableAdModel model, String placement) {
        send(context, "reward", model, placement);
    }

    public static void logNoReward(Context context, PlayableAdModel model, String placement) {
        send(context, "noReward", model, placement);
    }

    public static void logPlayed(Context context, PlayableAdModel model, String placement) {
        send(context, "played", model, placement);
    }

    public static void logDisplay(Context context, PlayableAdModel model, String placement) {
        send(context, "display", model, placement);
    }

    public static void logClick(Context context, PlayableAdModel model, String placement) {
        send(context, "click", model, placement);
    }

    /**
     * The status is appended to the event name, so a status of "installed" sends the event
     * "clickStatus:installed".
     */
    public static void logClickStatus(Context context, PlayableAdModel model, String status, String placement) {
        send(context, "clickStatus:" + status, model, placement);
    }

    public static void logShow(Context context, PlayableAdModel model, String placement) {
        send(context, "show", model, placement);
    }

    public static void logStart(Context context, PlayableAdModel model, String placement) {
        send(context, "start", model, placement);
    }

    public static void logEnd(Context context, PlayableAdModel model, String placement) {
        send(context, "end", model, placement);
    }

    public static void logPause(Context context, PlayableAdModel model, String placement) {
        send(context, "pause", model, placement);
    }
}
