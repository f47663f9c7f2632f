package com.beldedor.playablead.scene.models;

import java.util.List;

/**
 * A parsed ad config and the placement it was loaded for.
 */
public class MetaDataModel {

    /**
     * setAdInfo overwrites the placement of every ad in this list.
     */
    public List<PlayableAdModel> ads;

    public String analysisAppId;

    public String analysisChannel;

    public long fetchTime;

    public int logLevel;

    private String affkey;

    private String userId;

    private int adType;

    private String cpApId;

    /**
     * Keeps the placement the config was loaded for and makes cpApId every ad's placement; the
     * ads' own adType stays.
     */
    public void setAdInfo(String affkey, String userId, int adType, String cpApId) {
        this.affkey = affkey;
        this.userId = userId;
        this.adType = adType;
        this.cpApId = cpApId;
        // A config without ads only records the placement.
        if (ads != null) {
            for (PlayableAdModel ad : ads) {
                ad.placement = cpApId;
            }
        }
    }
}
