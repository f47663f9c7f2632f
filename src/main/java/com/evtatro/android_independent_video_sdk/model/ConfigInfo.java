package com.evtatro.android_independent_video_sdk.model;

import org.json.JSONObject;

/**
 * The server's config, as the JSON it sent.
 */
public class ConfigInfo {
    /**
     * Kept as parsed. Readers take their fields from it directly.
     */
    public final JSONObject json;

    public ConfigInfo(JSONObject json) {
        this.json = json;
    }
}
