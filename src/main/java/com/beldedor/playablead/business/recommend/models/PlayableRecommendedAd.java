package com.beldedor.playablead.business.recommend.models;

/**
 * One ad of the recommended-ads list. configName is the ad id (its config is saved as
 * configName + ".json"); resourceName is the plain name of its resource folder.
 */
public class PlayableRecommendedAd {

    public String adId;

    public String adName;

    public int adType;

    public int playedTimes;

    public int maxPlayTimes;

    public int weight;

    public String resourceUrl;

    public String resourceSize;

    /**
     * A folder name, not a path; it has to be joined to a directory before files are touched.
     */
    public String resourceName;

    public String tempPath;

    public String resourceDir;

    public int configRetryTimes;

    public String configName;

    public String getResourceName() {
        return resourceName;
    }
}
