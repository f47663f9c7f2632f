package com.beldedor.playablead.business.recommend.models;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * The answer to an AdLoadRequest: the picked ad and its model, or no model when the load failed.
 */
public class AdLoadResult {
    public String userId;
    /**
     * When false, the result only updates the loader and no event is sent.
     */
    public boolean needCallback;
    public String adId;
    public PlayableAdModel adModel;
}
