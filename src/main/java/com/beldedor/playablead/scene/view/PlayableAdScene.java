/*
 * Scene over one ad model. It counts as ready only while the model's resourceDir names an existing
 * folder, and destroy drops the model, so it is never ready afterwards.
 */
package com.beldedor.playablead.scene.view;

import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.io.File;

public class PlayableAdScene implements AdScene {

    private PlayableAdModel model;

    private boolean shown;

    @Override
    public void setModel(PlayableAdModel model) {
        this.model = model;
    }

    @Override
    public boolean isReady() {
        return model != null && model.resourceDir != null && new File(model.resourceDir).isDirectory();
    }

    @Override
    public void activate() {
        shown = true;
    }

    @Override
    public void destroy() {
        model = null;
    }
}
