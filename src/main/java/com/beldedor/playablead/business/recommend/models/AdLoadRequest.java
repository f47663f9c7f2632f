package com.beldedor.playablead.business.recommend.models;

/**
 * One load call of a recommended-ad loader, kept while it waits for a ready ad.
 */
public class AdLoadRequest {
    public String userId;
    public int adType;
    /**
     * Whether the listener must be told how this load ends.
     */
    public boolean needCallback;
}
