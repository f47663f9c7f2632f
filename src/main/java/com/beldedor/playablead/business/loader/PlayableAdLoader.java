/*
 * Serves one ad slot through BaseAdLoader callbacks, checking the user id and ad type on each call
 * before answering from the current scene or asking AdTransactionManager to load. Results come
 * back on the main thread through LoaderHandler, which builds a PlayableAdScene for a ready model
 * or reports failure. Load events are dispatched only while notifyPending, set by onLoadResult, is
 * true. After an ad closes, its scene is kept as oldScene until the next close or stop, and the
 * next ad is preloaded.
 */
package com.beldedor.playablead.business.loader;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.playablead.business.BaseAdLoader;
import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.log.Logger;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PlayableAdLoader extends BaseAdLoader {

    /**
     * Message codes AdTransactionManager posts to this loader's handler.
     */
    static final int MSG_MODEL_READY = 1;

    static final int MSG_LOAD_FAILED = 2;

    private PlayableAdModel adModel;

    private String userId;

    /**
     * One-shot flag, so each onLoadResult yields at most one loaded or loadFailed event.
     */
    private boolean notifyPending;

    private com.beldedor.playablead.scene.view.AdScene scene;

    private com.beldedor.playablead.scene.view.AdScene oldScene;

    private HashMap<String, Object> extraParams;

    /**
     * Runs on the main looper, so scene creation and event dispatch happen on the UI thread; once
     * released, late messages are ignored.
     */
    private static final class LoaderHandler extends Handler {

        private WeakReference<PlayableAdLoader> owner;

        LoaderHandler(PlayableAdLoader loader) {
            super(Looper.getMainLooper());
            if (owner != null && owner.get()!=null) {
                owner.clear();
            }
            owner = new WeakReference<>(loader);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (owner!=null) {
                PlayableAdLoader loader = owner.get();
                switch (msg.what) {
                    case MSG_MODEL_READY:
                        if (loader !=null) {
                            loader.onModelReady((PlayableAdModel)msg.obj);
                        }
                        break;
                    case MSG_LOAD_FAILED:
                        if (loader !=null) {
                            loader.notifyFailure();
                        }
                        break;
                }
            }
        }

        public void release() {
            owner.clear();
        }
    }

    private LoaderHandler handler;

    private AdTransactionManager transactions;

    /**
     * Identity registered with PlayableAdManager in the constructor and removed again in stop.
     */
    private String tag = toString();

    public PlayableAdLoader(String affkey, String userId, int adType) {
        this.userId = userId;
        handler = new LoaderHandler(this);
        transactions = new AdTransactionManager(handler,userId,adType, affkey);
        PlayableAdManager.getInstance().addLoader(tag);
    }

    /**
     * Any previous scene is destroyed before being replaced by one built for the new model.
     */
    private void onModelReady(PlayableAdModel model) {
        adModel = model;
        if (scene != null) {
            scene.destroy();
        }
        scene = new com.beldedor.playablead.scene.view.PlayableAdScene();
        scene.setModel(model);
        notifySuccess();
    }

    private boolean isValidAdType(int adType) {
        return adType == PlayableSdkBase.IL_AD || adType == PlayableSdkBase.REWARD_AD;
    }

    private void notifySuccess() {
        if (notifyPending) {
            Logger.log("Call executeLoadSuccess()...", true);
            notifyPending = false;
            Bundle bundle = new Bundle();
            bundle.putString("eventAction", "com.beldedor.playablead.loaded");
            PlayableAdManager.getInstance().dispatchEvent(AppContext.getContext(), userId, bundle);
        }
    }

    private void notifyFailure() {
        if (notifyPending) {
            Logger.log("Call executeLoadFailed()...", true);
            notifyPending = false;
            Bundle bundle = new Bundle();
            bundle.putString("eventAction", "com.beldedor.playablead.loadFailed");
            PlayableAdManager.getInstance().dispatchEvent(AppContext.getContext(), userId, bundle);
        }
    }

    private boolean isSceneReady() {
        // Readiness also requires API level 16 or higher.
        return Build.VERSION.SDK_INT>= Build.VERSION_CODES.JELLY_BEAN && scene!=null && scene.isReady();
    }

    /**
     * Rebuilt on every call from adModel.extras: {"a":1} gives a map from a to 1. It is null when
     * the scene is not ready, the extras are empty or the JSON is invalid.
     */
    private Map<String, Object> parseExtras() {
        if (isSceneReady()) {
            extraParams = null;
            String extrasJSON = adModel.extras;
            if (!TextUtils.isEmpty(extrasJSON)) {
                try {
                    JSONObject json = new JSONObject(extrasJSON);
                    Iterator<String> it = json.keys();
                    extraParams = new HashMap<>();
                    while (it.hasNext()){
                        String key = it.next();
                        extraParams.put(key, json.get(key));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return extraParams;
        } else {
            return null;
        }
    }

    private boolean isSameUser(String userId) {
        return TextUtils.equals(userId, this.userId);
    }

    @Override
    public void onAdClosed(String userId, int adType) {
        // The shown scene is kept alive as oldScene and activated, the previous oldScene is
        // destroyed, and the next ad is preloaded.
        if (isSceneReady() && TextUtils.equals(userId, this.userId) && isValidAdType(adType)) {
            if (oldScene!=null) {
                oldScene.destroy();
            }
            oldScene = scene;
            oldScene.activate();
            scene = null;
            transactions.preloadNext();
        }
    }

    @Override
    public void onLoadResult(String userId, int adType, boolean pendingNotify) {
        // Example: a ready, unexpired scene answers at once with a loaded event, otherwise a load
        // starts; a foreign id or invalid type fails immediately.
        notifyPending = pendingNotify;
        if (isSameUser(userId) && isValidAdType(adType)) {
            if (isSceneReady() && !isExpired(userId)) {
                notifySuccess();
            } else {
                if (transactions!=null) {
                    transactions.load();
                }
            }
        } else {
            notifyFailure();
        }
    }

    @Override
    public void setCpApId(String userId, String cpApId) {
        if (isSameUser(userId)) {
            transactions.setCpApId(cpApId);
        }
    }

    @Override
    public boolean isReady(String userId) {
        return isSameUser(userId) && isSceneReady();
    }

    @Override
    public boolean isExpired(String userId) {
        return transactions.isExpired(userId);
    }

    @Override
    public Map<String, Object> getExtras(String userId) {
        return isSameUser(userId) ? parseExtras() : null;
    }

    @Override
    public void stop() {
        // The handler is released first, so results still arriving from transactions are dropped.
        handler.release();
        transactions.stop();
        if (scene != null) {
            scene.destroy();
        }
        if (oldScene != null) {
            oldScene.destroy();
        }
        PlayableAdManager.getInstance().removeLoader(tag);
    }

}
