package com.beldedor.playablead.business;

import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Reads the ad server's configs (decoded JSON). An ad config is
 * {"analysisAppId", "analysisChannel", "logLevel", "fetchTime" (ms, optional),
 * "ads": [{"name", "packageName", "expireSeconds", "resourceId", "fileSize", "url", "extras" (object),
 * "adType"}]}.
 */
public final class ConfigParser {

    /**
     * The ad config, or null when the text is not one. Without a "fetchTime" it is now.
     */
    public static MetaDataModel parseMetaData(String json) {
        // Null text gives null, just as unparseable text does, so callers check one case.
        if (json == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            MetaDataModel config = new MetaDataModel();
            config.analysisAppId = root.optString("analysisAppId");
            config.analysisChannel = root.optString("analysisChannel");
            config.logLevel = root.optInt("logLevel");
            // A missing fetchTime defaults to now, so such a config looks freshly fetched.
            config.fetchTime = root.optLong("fetchTime", System.currentTimeMillis());
            config.ads = new ArrayList<PlayableAdModel>();
            JSONArray ads = root.optJSONArray("ads");
            // A missing "ads" leaves an empty list, not null.
            for (int i = 0; ads != null && i < ads.length(); i++) {
                // getJSONObject throws on a non-object entry, so one bad entry makes the whole
                // config null.
                JSONObject item = ads.getJSONObject(i);
                PlayableAdModel ad = new PlayableAdModel();
                ad.name = item.optString("name");
                ad.packageName = item.optString("packageName");
                ad.expireSeconds = item.optInt("expireSeconds");
                ad.resourceId = item.optString("resourceId");
                ad.fileSize = item.optString("fileSize");
                ad.url = item.optString("url");
                // extras stays null when absent, unlike the other string fields, which become "".
                // An object comes back as its JSON text.
                ad.extras = item.optString("extras", null);
                ad.adType = item.optInt("adType");
                config.ads.add(ad);
            }
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The recommended-ads list {"analysisProductId", "analysisChannelId", "ttl" (s), "fetchTime" (ms,
     * optional), "ads": [{"adId", "adName", "adType", "weight", "maxPlayTimes", "playedTimes",
     * "resourceUrl", "resourceSize", "resourceName"}]}, or null when the text is not one. Without a
     * "fetchTime" it is now.
     */
    public static PlayableRecommendedAdsConfig parseRecommendedConfig(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject root = new JSONObject(json);
            PlayableRecommendedAdsConfig config = new PlayableRecommendedAdsConfig();
            config.analysisProductId = root.optString("analysisProductId");
            config.analysisChannelId = root.optString("analysisChannelId");
            // A missing ttl becomes 0.
            config.ttl = root.optInt("ttl");
            config.fetchTime = root.optLong("fetchTime", System.currentTimeMillis());
            config.ads = new ArrayList<PlayableRecommendedAd>();
            JSONArray ads = root.optJSONArray("ads");
            for (int i = 0; ads != null && i < ads.length(); i++) {
                JSONObject item = ads.getJSONObject(i);
                PlayableRecommendedAd ad = new PlayableRecommendedAd();
                ad.adId = item.optString("adId");
                // configName is always the adId.
                ad.configName = ad.adId;
                ad.adName = item.optString("adName");
                ad.adType = item.optInt("adType");
                ad.weight = item.optInt("weight");
                ad.maxPlayTimes = item.optInt("maxPlayTimes");
                // An ad with no "playedTimes" starts at 0 plays.
                ad.playedTimes = item.optInt("playedTimes");
                ad.resourceUrl = item.optString("resourceUrl");
                ad.resourceSize = item.optString("resourceSize");
                ad.resourceName = item.optString("resourceName");
                config.ads.add(ad);
            }
            return config;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The config as it is cached: the same JSON, with "fetchTime" set to now when it has none.
     */
    public static String getConfigContent(String json) throws JSONException {
        JSONObject root = new JSONObject(json);
        // fetchTime is added only when absent, so re-saving a cached config keeps its first fetch
        // time and its age counts from then.
        if (!root.has("fetchTime")) {
            root.put("fetchTime", System.currentTimeMillis());
        }
        return root.toString();
    }
}
