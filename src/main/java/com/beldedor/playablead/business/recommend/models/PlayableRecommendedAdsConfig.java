package com.beldedor.playablead.business.recommend.models;

import java.util.List;

/**
 * The recommended-ad list of a placement, as the server sends it and as it is cached.
 */
public class PlayableRecommendedAdsConfig {
    /**
     * fetchTime and ttl use different units: the list lapses at fetchTime + ttl * 1000, so ttl 600
     * adds 600000 ms.
     */
    public List<PlayableRecommendedAd> ads;
    public String analysisProductId;
    public String analysisChannelId;
    /** When the list was fetched, in milliseconds. */
    public long fetchTime;
    /** How long the list stays valid, in seconds. */
    public int ttl;
}
