package com.beldedor.playablead.scene.view;

import com.beldedor.playablead.scene.models.PlayableAdModel;

/**
 * The scene of a loaded ad.
 */
public interface AdScene {

    /**
     * Replaces any earlier model; isReady then checks the new one.
     */
    void setModel(PlayableAdModel model);

    /** True once the model's resource folder exists. */
    boolean isReady();

    /** Marks the scene shown. */
    void activate();

    /** Releases the model. */
    void destroy();
}
