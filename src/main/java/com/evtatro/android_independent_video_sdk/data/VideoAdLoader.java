/*
 * Singleton that fetches one video ad at a time through DataRequester and holds it until the
 * player takes it. requestAd refreshes the request params, marks loading and retries failed
 * requests up to the given count. It then reports success or failure to VideoListenerDispatcher.
 * takeAd moves the loaded ad into shownAd, which frees the loader for the next request and lets
 * install tracking match the shown ad.
 */
package com.evtatro.android_independent_video_sdk.data;

import android.app.Activity;
import android.content.Context;

import com.evtatro.android_independent_video_sdk.IndependentVideoAvailableState;
import com.evtatro.android_independent_video_sdk.data.api.DataRequester;
import com.evtatro.android_independent_video_sdk.data.api.ResponseCallback;
import com.evtatro.android_independent_video_sdk.listener.VideoListenerDispatcher;
import com.evtatro.android_independent_video_sdk.model.VideoAdModel;

import java.util.HashMap;
import java.util.Map;

/**
 * Requests one ad at a time and keeps it until the player takes it. Runs on the main thread.
 */
public class VideoAdLoader {
    private static VideoAdLoader instance;
    private final Context context;
    private final RequestParams requestParams;
    private final DataRequester requester = new DataRequester();
    private VideoAdModel loadedAd;
    private VideoAdModel shownAd;
    private boolean loading;

    private VideoAdLoader(Context context) {
        this.context = context;
        requestParams = new RequestParams(context);
    }

    public static VideoAdLoader getInstance(Context context) {
        // Keeps only the application context, so the singleton does not hold an Activity.
        if (instance == null) {
            instance = new VideoAdLoader(context.getApplicationContext());
        }
        return instance;
    }

    public RequestParams getRequestParams() {
        return requestParams;
    }

    public VideoAdLoader prepare() {
        requestParams.refresh();
        return this;
    }

    /** Answers AVAILABLE at once while an ad is loaded; otherwise requests one. */
    public void requestAd(Activity activity) {
        if (loadedAd != null) {
            VideoListenerDispatcher.getInstance().notifyVideoAvailable(IndependentVideoAvailableState.AVAILABLE);
            return;
        }
        requestAd(activity, 1);
    }

    /**
     * Does nothing while an ad is loaded or a request runs; otherwise tries up to tries times.
     */
    public void requestAd(Activity activity, int tries) {
        if (loadedAd != null || loading) return;
        // loading blocks overlapping requests until the final success or failure clears it.
        loading = true;
        VideoListenerDispatcher.getInstance().notifyStartLoad();
        // Must come before load, which copies the base and user maps and cannot work while they
        // are still null.
        requestParams.refresh();
        load(tries);
    }

    private void load(final int tries) {
        // User params are added last, so a key present in both maps takes the user value.
        Map<String, String> params = new HashMap<String, String>(requestParams.getBaseParams());
        params.putAll(requestParams.getUserParams());
        requester.requestAd(context, params, new ResponseCallback<String>() {
            @Override
            public void onSuccess(String data) {
                VideoAdModel ad = VideoAdModel.fromJson(data);
                if (ad == null) {
                    // An answer that does not parse counts as a failure, so it uses up a retry
                    // too.
                    onFailure("bad ad answer", DataRequester.ERROR_BAD_ANSWER);
                    return;
                }
                loading = false;
                loadedAd = ad;
                VideoListenerDispatcher.getInstance().notifyFinishLoad();
                VideoListenerDispatcher.getInstance().notifyVideoAvailable(IndependentVideoAvailableState.AVAILABLE);
            }

            @Override
            public void onFailure(String msg, int errCode) {
                // Each failure retries with one fewer try, so requestAd(activity, 3) makes at most
                // three requests before reporting an error and UNAVAILABLE.
                if (tries > 1) {
                    load(tries - 1);
                    return;
                }
                loading = false;
                VideoListenerDispatcher.getInstance().notifyLoadError(msg);
                VideoListenerDispatcher.getInstance().notifyVideoAvailable(IndependentVideoAvailableState.UNAVAILABLE);
            }
        });
    }

    /** The loaded ad for the player, or null; it is forgotten here once taken. */
    public VideoAdModel takeAd() {
        VideoAdModel ad = loadedAd;
        loadedAd = null;
        // shownAd is replaced only when an ad was really taken, so a takeAd with nothing loaded
        // keeps the last shown ad.
        if (ad != null) shownAd = ad;
        return ad;
    }

    public VideoAdModel getShownAd() {
        return shownAd;
    }
}
