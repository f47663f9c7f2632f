/*
 * Loads recommended ads for a single userId by passing matching load calls to a RecommendEngine,
 * which answers through a main-thread Handler. A success result (what 1) stores the ad's id and
 * model and wraps the model in a new PlayableAdScene. The ad counts as ready once that scene
 * reports its resource folder present. Showing ends in onAdClosed, which drops the scene and tells
 * the engine the ad was played, so the next load starts with no scene. Every call checks the
 * userId it is given against the one fixed at construction.
 */
package com.beldedor.playablead.business.recommend;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.BaseAdLoader;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.recommend.models.AdLoadResult;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.scene.view.AdScene;
import com.beldedor.playablead.scene.view.PlayableAdScene;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads recommended playable ads of one placement through its RecommendEngine; load results reach
 * the listener set for userId on PlayableAdManager.
 */
public class PlayableRecommendedAdLoader extends BaseAdLoader {

    private final String userId;

    private final LoaderHandler handler;

    private final RecommendEngine engine;

    private String adId;

    private PlayableAdModel adModel;

    private AdScene scene;

    /**
     * Holds the loader only weakly, so pending engine messages do not keep a dropped loader alive.
     * A message whose loader is gone, or whose obj is not an AdLoadResult, is ignored.
     */
    private static final class LoaderHandler extends Handler {

        private final WeakReference<PlayableRecommendedAdLoader> owner;

        LoaderHandler(PlayableRecommendedAdLoader loader) {
            super(Looper.getMainLooper());
            owner = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            PlayableRecommendedAdLoader loader = owner.get();
            if (loader != null && msg.obj instanceof AdLoadResult) {
                loader.onResult(msg.what, (AdLoadResult) msg.obj);
            }
        }
    }

    public PlayableRecommendedAdLoader(String affkey, String userId, int adType) {
        this.userId = userId;
        handler = new LoaderHandler(this);
        engine = new RecommendEngine(affkey, handler);
    }

    /**
     * what 1 means success. Any other value is a failure that keeps the previous ad, scene and
     * model. Listeners hear of the result only when the request asked for it.
     */
    private void onResult(int what, AdLoadResult result) {
        if (what == 1) {
            adId = result.adId;
            adModel = result.adModel;
            scene = new PlayableAdScene();
            scene.setModel(adModel);
        }
        if (result.needCallback) {
            Bundle bundle = new Bundle();
            bundle.putString("eventAction", what == 1 ? "com.beldedor.playablead.loaded" : "com.beldedor.playablead.loadFailed");
            PlayableAdManager.getInstance().dispatchEvent(AppContext.getContext(), userId, bundle);
        }
    }

    @Override
    public void onAdClosed(String userId, int adType) {
        // Only a ready scene is torn down and reported as played. Closing a scene that never
        // became ready leaves it in place.
        if (isReady(userId)) {
            scene.destroy();
            scene = null;
            engine.reportAdPlayed(adId);
        }
    }

    @Override
    public void onLoadResult(String userId, int adType, boolean pendingNotify) {
        if (TextUtils.equals(userId, this.userId) && (adType == PlayableSdkBase.RECOMMEND_RD || adType == PlayableSdkBase.RECOMMEND_IL)) {
            engine.requestAd(userId, adType, pendingNotify);
        } else {
            AdLoadResult failed = new AdLoadResult();
            failed.needCallback = pendingNotify;
            onResult(2, failed);
        }
    }

    @Override
    public void setCpApId(String userId, String cpApId) {
        if (TextUtils.equals(userId, this.userId) && adModel != null) {
            adModel.placement = cpApId;
        }
    }

    @Override
    public boolean isReady(String userId) {
        return TextUtils.equals(userId, this.userId) && scene != null && scene.isReady();
    }

    @Override
    public boolean isExpired(String userId) {
        return TextUtils.equals(userId, this.userId) && engine.isValid();
    }

    @Override
    public Map<String, Object> getExtras(String userId) {
        // A ready loader always has adModel set, since onResult assigns it together with the
        // scene. For extras {"coins":5} the map holds coins=5. Text that is not a JSON object
        // gives null.
        if (!isReady(userId) || TextUtils.isEmpty(adModel.extras)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(adModel.extras);
            HashMap<String, Object> extras = new HashMap<>();
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                extras.put(key, json.get(key));
            }
            return extras;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void stop() {
        // Drops queued engine results first, so none reaches onResult after the engine is stopped.
        handler.removeCallbacksAndMessages(null);
        engine.stop();
    }
}
