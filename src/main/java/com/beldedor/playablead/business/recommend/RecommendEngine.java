/*
 * Keeps a cache of recommended playable ads and serves ad requests from it, doing all its work on
 * a private HandlerThread through numbered EngineHandler messages. Construction posts a load that
 * reads the saved list config, or fetches it over HTTP when that file is missing, unreadable or
 * older than its ttl. A fresh config starts per-ad config downloads over HTTP and resource
 * downloads through DownQueue. Requests that arrive before a matching ad has both its config file
 * and an unpacked resource directory wait in waitingLoaders until downloads finish, fail or are
 * given up. Results go to the caller's Handler as message 1 for success and 2 for failure; lost
 * connectivity parks failed work and retries it when the network returns or after a ten-second
 * check.
 */
package com.beldedor.playablead.business.recommend;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.ads.tool.DeviceInfoHelper;
import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.ads.tool.down.ResQuest;
import com.beldedor.ads.tool.http.UrlQuery;
import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.channel.Util;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.ConfigParser;
import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.RequestParams;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.business.recommend.models.AdLoadRequest;
import com.beldedor.playablead.business.recommend.models.AdLoadResult;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAd;
import com.beldedor.playablead.business.recommend.models.PlayableRecommendedAdsConfig;
import com.beldedor.playablead.business.report.EventTracker;
import com.beldedor.playablead.business.log.Logger;
import com.beldedor.playablead.http.HttpRequest;
import com.beldedor.playablead.http.listener.RequestFailListener;
import com.beldedor.playablead.http.listener.RequestSuccessListener;
import com.beldedor.playablead.connectivity.ConnectivityMonitor;
import com.beldedor.playablead.connectivity.NetworkChangeListener;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.EncodeUtil;
import com.beldedor.playablead.util.FileUtil;
import com.sm.avid.decode.AvidDecode;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements NetworkChangeListener so that a restored connection resumes the list config fetch,
 * parked per-ad config retries and failed resource downloads. The listener is added lazily by
 * registerNetworkListener and removed in releaseEngine.
 */
final class RecommendEngine implements NetworkChangeListener {
    /**
     * Caller's handler that receives AdLoadResult messages. It is set to null on release, after
     * which notifyLoadFailed sends nothing.
     */
    private Handler callbackHandler;
    private HandlerThread workerThread;
    /**
     * Set to null by releaseEngine. Every network and download callback reads it first, so work
     * that finishes after stop posts nothing further.
     */
    private EngineHandler engineHandler;
    /**
     * Sent in the request params and used as the file name of the saved list config, as affkey +
     * ".json".
     */
    private String affkey;
    /**
     * Latest parsed list config, null until a load parses one. dispatchWaitingLoader and
     * checkAllAdsDone are reached only after hasReadyAdOfType has found it non-null.
     */
    private PlayableRecommendedAdsConfig adsConfig;
    /**
     * The single list config request. A call made while it is running returns early, and both of
     * its callbacks reset it to null.
     */
    private HttpRequest configRequest;
    /**
     * Ad ids whose per-ad config request is in flight, so the same id is never requested twice at
     * once.
     */
    private Vector<String> pendingConfigIds;
    /**
     * Ad ids with a resource download queued or running. An id is removed on success, on failure,
     * or when its save path is refused.
     */
    private Vector<String> pendingResourceIds;
    /**
     * Ads whose config request failed while offline, each with at most 3 tries. Message 12 replays
     * them when the network returns.
     */
    private Vector<PlayableRecommendedAd> retryConfigAds;
    /**
     * Ad requests waiting for a ready ad. There is one entry per adType and userId pair, and each
     * entry is removed when it is answered.
     */
    private Vector<AdLoadRequest> waitingLoaders;
    private ConcurrentHashMap<String, AdLoadRequest> adMap;
    /**
     * Counts executeReload calls since the last reset. Calls 1 to 5 load, and the sixth gives up
     * and answers waiting requests.
     */
    private int reloadCount;
    /**
     * True while a list config load runs. It blocks reentry into executeLoad and is cleared by the
     * cache path, the HTTP callbacks and the gaid wait.
     */
    private boolean loading;
    /**
     * Set once a non-empty advertising id has been read, so that later config requests skip the
     * wait.
     */
    private boolean gaidReady;
    /**
     * Set when the list request fails offline. onNetWorkChanged then retries the request, and
     * isIdle reports busy meanwhile.
     */
    private boolean waitingNetwork;
    /**
     * Keeps the engine from being added to ConnectivityMonitor more than once.
     */
    private boolean connectivityBound;
    /**
     * Limits the config-load-failed tracking event to once per engine.
     */
    private boolean loadFailTraced;
    /**
     * True while a delayed message 13 is queued, so scheduleNetworkCheck replaces that message
     * instead of stacking a second one.
     */
    private boolean networkCheckPending;
    /**
     * Counts 200 ms waits for the advertising id, and the load is abandoned above 6. It is reset
     * by each request that finds no ready ad.
     */
    private int gaidRetries;
    private DownQueue downQueue;
    /**
     * Resource requests that failed offline after 3 or fewer tries, matched by url and requeued
     * when the network comes back. While any are held, checkAllAdsDone starts no new resource
     * download.
     */
    private Vector<ResQuest> failedResources;
    /**
     * Receives DownQueue results and hands a successful download (message 8) or a final failure
     * (message 9) to the engine thread.
     */
    DownQueue.DownCallback downCallback = new DownQueue.DownCallback(){

        @Override
        public void onDownSuccess(ResQuest resQuest) {
            if (RecommendEngine.this.engineHandler == null) {
                return; // the engine was stopped
            }
            Logger.log("\u4e92\u52a8\u5e7f\u544a\u8d44\u6e90" + resQuest.name + "\u4e0b\u8f7d\u5b8c\u6210\uff0cgoto MSG_GAME_RESOURCE_DOWNLOAD_SUCCESS...", true);
            // Releasing the id lets a later checkAllAdsDone or dispatch queue the ad again if
            // unpacking does not produce a usable directory.
            RecommendEngine.this.pendingResourceIds.remove(resQuest.name);
            // Unpacking runs on the engine thread through message 8, which calls cacheResource.
            RecommendEngine.this.engineHandler.obtainMessage(8, resQuest).sendToTarget();
        }

        @Override
        public void onDownFail(Exception exception, int errorCode, ResQuest resQuest) {
            if (RecommendEngine.this.engineHandler == null) {
                return; // the engine was stopped
            }
            ResQuest failedQuest;
            // The count lives on the request itself, so it carries over when a parked request is
            // requeued. Failures 1 to 3 are retried, and the fourth gives up.
            ++resQuest.retryTimes;
            Logger.log("\u4e92\u52a8\u5e7f\u544a\u8d44\u6e90 adid: " + resQuest.name + " \u7b2c " + resQuest.retryTimes + " \u6b21\u4e0b\u8f7d\u5931\u8d25...", true);
            // The id is released before the branch, so every outcome below leaves it free for a
            // later downloadGameResource.
            RecommendEngine.this.pendingResourceIds.remove(resQuest.name);
            Context context = AppContext.getContext();
            if (context != null) {
                if (!Util.isNetworkAvailable(context)) {
                    RecommendEngine.this.registerNetworkListener();
                    // Offline with retries left: the request is parked once by url, and a network
                    // check is set for ten seconds. onNetWorkChanged requeues it sooner if the
                    // connection returns.
                    if (resQuest.retryTimes <= 3) {
                        failedQuest = RecommendEngine.this.findFailedResource(resQuest.url);
                        if (failedQuest == null) {
                            RecommendEngine.this.failedResources.add(resQuest);
                        }
                        RecommendEngine.this.scheduleNetworkCheck();
                    } else {
                        Logger.log("\u4e92\u52a8\u5e7f\u544a\u8d44\u6e90 adid: " + resQuest.name + " \u7b2c " + resQuest.retryTimes + " \u6b21\u4e0b\u8f7d\u5931\u8d25\u540e\uff0c\u653e\u5f03\u507f\u8bd5...", true);
                        failedQuest = RecommendEngine.this.findFailedResource(resQuest.url);
                        if (failedQuest != null) {
                            RecommendEngine.this.failedResources.remove(failedQuest);
                        }
                        RecommendEngine.this.downQueue.deleteDownResquest(resQuest.url);
                        RecommendEngine.this.engineHandler.obtainMessage(9, resQuest.name).sendToTarget();
                    }
                } else if (resQuest.retryTimes <= 3) {
                    RecommendEngine.this.downQueue.start();
                } else {
                    failedQuest = RecommendEngine.this.findFailedResource(resQuest.url);
                    if (failedQuest != null) {
                        RecommendEngine.this.failedResources.remove(failedQuest);
                    }
                    RecommendEngine.this.downQueue.deleteDownResquest(resQuest.url);
                    RecommendEngine.this.engineHandler.obtainMessage(9, resQuest.name).sendToTarget();
                }
            } else {
                failedQuest = RecommendEngine.this.findFailedResource(resQuest.url);
                if (failedQuest != null) {
                    RecommendEngine.this.failedResources.remove(failedQuest);
                }
                RecommendEngine.this.downQueue.deleteDownResquest(resQuest.url);
                RecommendEngine.this.engineHandler.obtainMessage(9, resQuest.name).sendToTarget();
            }
        }

        @Override
        public void onReceive(long progress, long total, long speed) {
        }
    };

    /**
     * Starts the worker thread and builds the handler on its looper. The handler argument receives
     * results, and stop() is what later quits the thread.
     */
    RecommendEngine(String affkey, Handler handler) {
        this.callbackHandler = handler;
        this.affkey = affkey;
        this.workerThread = new HandlerThread("PlayableRecommendedAdEngineInternal");
        this.workerThread.start();
        this.engineHandler = new EngineHandler(this.workerThread.getLooper(), this);
        this.pendingConfigIds = new Vector<>();
        this.pendingResourceIds = new Vector<>();
        this.adMap = new ConcurrentHashMap<>();
        this.retryConfigAds = new Vector<>();
        this.waitingLoaders = new Vector<>();
        this.downQueue = new DownQueue();
        this.failedResources = new Vector<>();
        // Message 1 runs executeLoad on the worker thread, so the constructor doesn't block on
        // file reads or the network.
        this.engineHandler.obtainMessage(1).sendToTarget();
    }

    /**
     * Linear search by url that returns the first match or null. An entry with a null url never
     * matches.
     */
    private ResQuest findFailedResource(String url) {
        Iterator<ResQuest> iterator = this.failedResources.iterator();
        while (iterator.hasNext()) {
            ResQuest resQuest = iterator.next();
            if (resQuest.url == null || !resQuest.url.equals(url)) continue;
            return resQuest;
        }
        return null;
    }

    /**
     * Compares canonical paths, so ".." segments and links are resolved before the prefix test.
     * Example: base /a/temp and path /a/temp/../x resolve to /a/temp and /a/x, so the path is
     * outside. Adding the separator keeps /a/temp2 from matching /a/temp. An IOException counts as
     * outside.
     */
    private boolean isInsideDir(String baseDir, String path) {
        try {
            String base = new File(baseDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(base) || target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        }
        catch (IOException ioException) {
            return false;
        }
    }

    /**
     * A body counts as HTML only when all five markers are present. The tags must match exactly,
     * so an uppercase <HTML> is not detected.
     */
    private boolean isHtmlResponse(String content) {
        return !TextUtils.isEmpty(content) && content.contains("<!DOCTYPE html>") && content.contains("<html>") && content.contains("</html>") && content.contains("<body>") && content.contains("</body>");
    }

    /**
     * Runs for message 5. An empty, HTML or unparseable body goes through executeReload, which
     * retries up to the reload limit. On success it resets that count, starts analytics, tracks
     * the load and the ad ids, saves the config content under affkey.json and posts message 3.
     * Without a Context nothing is saved or posted.
     */
    private void handleConfigResponse(String response) throws Exception {
        Logger.log("executeRecommendConfigParse() config got, start to check it...", true);
        if (TextUtils.isEmpty(response) || this.isHtmlResponse(response)) {
            Logger.log("executeRecommendConfigParse() response error context, so try to run executeReload()", true);
            this.executeReload();
        } else {
            // The body is decoded with the same helper class that encodes request bodies, and only
            // the decoded text is parsed.
            String decoded = AvidDecode.decodeTextForString(response, null);
            this.adsConfig = ConfigParser.parseRecommendedConfig(decoded);
            if (this.adsConfig == null) {
                Logger.log("executeRecommendConfigParse() fail to parse config, so try to run executeReload()", true);
                this.executeReload();
            } else {
                // A good parse restores the full reload budget for later failures.
                this.resetReloadCount();
                String configContent = ConfigParser.getConfigContent(decoded);
                Context context = AppContext.getContext();
                if (context != null) {
                    BeldedorAnalysis.init(context, String.valueOf(this.adsConfig.analysisProductId), String.valueOf(this.adsConfig.analysisChannelId));
                    EventTracker.trackConfigLoaded(context, "");
                    this.saveAdIdList(context, this.adsConfig);
                    String savedPath = SdkConfig.getConfigPath(context, affkey + ".json");
                    Logger.print("executeRecommendConfigParse() saved path: " + savedPath);
                    if (savedPath != null) {
                        // This is the file executeLoad reads on the next load and recordAdPlayed
                        // rewrites.
                        FileUtil.writeFile(configContent, savedPath);
                    }
                    Logger.log("executeRecommendConfigParse(),send MSG_REQUEST_GAMES \u4e0b\u8f7d\u4e92\u52a8\u5e7f\u544a(\u914d\u7f6e\u4e0e\u8d44\u6e90)...", true);
                    // Message 3 runs cacheAdsConfig, which starts downloads for anything missing.
                    this.engineHandler.obtainMessage(3, this.adsConfig).sendToTarget();
                }
            }
        }
    }

    /**
     * Message 9, after a resource download is abandoned. It only records a tracking event for the
     * ad id, and nothing is retried here.
     */
    private void reportResourceDownloadFailed(String name) throws Exception {
        Logger.log("call executeResourceDownloadFailed() name: " + name, true);
        Context context = AppContext.getContext();
        if (context != null) {
            EventTracker.trackResourceDownloadFailed(context, name, "");
        }
    }

    /**
     * Called after a request is served while no load runs, to top up missing files. A config
     * download starts for each ad that is not cached, not in flight and not parked. A resource
     * download starts only while nothing is parked and the queue reports no next item, so a busy
     * or offline queue gets no more work.
     */
    private void checkAllAdsDone() {
        Logger.log("call toCheckAllAdsDone() ", true);
        // tempPath must be set before downloadGameResource builds a save path from it.
        this.prepareAdPaths(this.adsConfig);
        List<PlayableRecommendedAd> list = this.adsConfig.ads;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                PlayableRecommendedAd ad = list.get(i);
                boolean configCached = this.isAdConfigCached(ad);
                boolean resourcesCached = this.hasCachedResources(ad);
                if (!configCached && !this.pendingConfigIds.contains(ad.adId) && !this.retryConfigAds.contains(ad)) {
                    Logger.log("toCheckAllAdsDone() now run downloadGameConfig()  ", true);
                    this.downloadGameConfig(ad);
                }
                if (!resourcesCached && this.failedResources.size() == 0 && !this.downQueue.isHasNext()) {
                    Logger.log("toCheckAllAdsDone() now run downloadGameResource()  ", true);
                    this.downloadGameResource(ad);
                }
            }
        }
    }

    /**
     * Message 11. It adds one to the matching ad's in-memory playedTimes and writes the new count
     * into the saved config, so the play limit checked in dispatchWaitingLoader holds across
     * reloads of that file. A JSON error is printed and leaves the in-memory count in place.
     */
    private void recordAdPlayed(String adId) {
        List<PlayableRecommendedAd> list = this.adsConfig.ads;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                PlayableRecommendedAd ad = list.get(i);
                // The whole list is scanned, so duplicate ids each get counted.
                if (!TextUtils.equals(adId, ad.adId)) continue;
                ad.playedTimes = ad.playedTimes + 1;
                Logger.log("\u4e92\u52a8\u5e7f\u544a" + ad.adName + "\u64ad\u653e\u6b21\u6570\uff1a" + ad.playedTimes, true);
                Context context = AppContext.getContext();
                if (context == null) continue;
                String savedConfig = FileUtil.readFile(SdkConfig.getConfigPath(context, this.affkey + ".json"));
                try {
                    JSONObject json = new JSONObject(savedConfig);
                    JSONArray ads = json.optJSONArray("ads");
                    // the entry at the ad's own index is the one updated
                    for (int j = 0; j < ads.length(); ++j) {
                        ads.getJSONObject(i).put("playedTimes", ad.playedTimes);
                    }
                    FileUtil.writeFile(json.toString(), SdkConfig.getConfigPath(context, this.affkey + ".json"));
                }
                catch (JSONException jsonException) {
                    jsonException.printStackTrace();
                }
            }
        }
    }

    /**
     * True only when nothing is left that could still make an ad ready: no offline list wait, no
     * parked or in-flight config request, no pending resource download and no list load.
     * notifyWaitingLoaders fails waiting requests only in this state.
     */
    private boolean isIdle() {
        return !this.waitingNetwork && this.retryConfigAds.size() == 0 && this.pendingConfigIds.size() == 0 && this.pendingResourceIds.size() == 0 && !this.loading;
    }

    /**
     * Fetches the list config. It first needs a non-empty advertising id: it waits 200 ms once
     * inline, and if the id is still empty it clears loading and posts message 10 to try again in
     * 200 ms. The host depends on the environment flag. The query carries the package name and SDK
     * version, and the body carries encoded params; the result comes back as message 5 or 4.
     */
    private void requestRecommendedConfig() {
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        if (!this.gaidReady) {
            String gaid = DeviceInfoHelper.getGaid(context);
            if (TextUtils.isEmpty(gaid)) {
                try {
                    Logger.log("gaid is empty, wait it got ...", true);
                    // The sleep blocks the engine thread, and the finally block reads the id again
                    // even when the sleep is interrupted.
                    Thread.sleep(200L);
                }
                catch (InterruptedException interruptedException) {
                    interruptedException.printStackTrace();
                }
                finally {
                    gaid = DeviceInfoHelper.getGaid(context);
                }
            }
            if (TextUtils.isEmpty(gaid)) {
                Logger.log("gaid is still empty, so wait next time", true);
                this.loading = false;
                // Example: the seventh empty read gives up and answers waiting requests with type
                // 2, which fails those without a ready ad once the engine is idle.
                if (++this.gaidRetries > 6) {
                    Logger.log("gaid is still empty, but did try many times, so give up.", true);
                    this.notifyWaitingLoaders(2);
                    return;
                }
                // The reset keeps gaid retries, which go back through executeReload, from using up
                // the reload limit of 5.
                this.resetReloadCount();
                this.scheduleGaidRetry();
                return;
            }
            Logger.log("gaid has got ...", true);
            this.gaidReady = true;
        }
        boolean isOverseas = PlayableAdManager.getInstance().isEnvEnabled("BeldedorPlayableRecommendedAd");
        Uri.Builder builder = Uri.parse(isOverseas ? "http://ads-api.global.example" : "http://ads-api.china.example").buildUpon();
        builder.appendEncodedPath("hutui_ads");
        String url = builder.toString() + "?__pkg=" + context.getPackageName() + "&__sdk_ver=" + SdkConfig.VERSION;
        // The request object is kept between calls. While it runs, this call does nothing, and
        // loading stays true until that request's callback clears it.
        if (this.configRequest == null) {
            this.configRequest = new HttpRequest(url);
        }
        if (this.configRequest.isRunning()) {
            return;
        }
        RequestSuccessListener successListener = new RequestSuccessListener(){

            @Override
            public void onSuccess(Object result) {
                // Clears loading and configRequest before posting so that a reload can start, then
                // hands the body to the engine thread as message 5.
                this.handleResponse((String)result);
            }

            public void handleResponse(String response) {
                if (RecommendEngine.this.engineHandler == null) {
                    return; // the engine was stopped
                }
                RecommendEngine.this.loading = false;
                RecommendEngine.this.configRequest = null;
                RecommendEngine.this.engineHandler.obtainMessage(5, response).sendToTarget();
            }
        };
        RequestFailListener failListener = new RequestFailListener(){

            @Override
            public void onFail() {
                // An offline failure parks the load: waitingNetwork makes onNetWorkChanged retry,
                // and a network check is set. An online failure posts message 4, which reloads and
                // tracks the failure once.
                if (RecommendEngine.this.engineHandler == null) {
                    return; // the engine was stopped
                }
                Logger.log("downloadRecommendedConfig() request fail: ", true);
                RecommendEngine.this.loading = false;
                RecommendEngine.this.configRequest = null;
                Context context = AppContext.getContext();
                if (context != null && !Util.isNetworkAvailable(context)) {
                    Logger.log("downloadRecommendedConfig() net is no ready, wait to resume: ", true);
                    RecommendEngine.this.registerNetworkListener();
                    RecommendEngine.this.waitingNetwork = true;
                    RecommendEngine.this.scheduleNetworkCheck();
                } else {
                    RecommendEngine.this.engineHandler.obtainMessage(4).sendToTarget();
                }
            }
        };
        HashMap<String, String> params = RequestParams.build(context, this.affkey);
        // Params are joined as a URL query string and then encoded with the helper whose decode
        // side handleConfigResponse uses.
        String body = AvidDecode.encodeTextForString(new UrlQuery().addParams((Map) params).toString(), null);
        this.configRequest.setBody(body);
        this.configRequest.setSuccessListener(successListener);
        this.configRequest.setFailListener(failListener);
        this.configRequest.startRequest();
        Logger.log("downloadRecommendedConfig()  url: " + url, true);
        Logger.log("downloadRecommendedConfig() body: " + body, true);
        Logger.log("downloadRecommendedConfig() zone: " + isOverseas, true);
    }

    private void resetReloadCount() {
        this.reloadCount = 0;
    }

    /**
     * Message 10 calls executeReload, so each gaid retry also advances reloadCount, and
     * requestRecommendedConfig resets it just before scheduling.
     */
    private void scheduleGaidRetry() {
        this.engineHandler.sendEmptyMessageDelayed(10, 200L);
    }

    /**
     * Keeps one pending message 13: any earlier one is removed so the ten-second delay starts
     * again from now. Message 13 runs checkNetworkAndRetry.
     */
    private void scheduleNetworkCheck() {
        Logger.log("toCheckNetworkAfterSometime() send: " + this.networkCheckPending, true);
        if (this.networkCheckPending) {
            this.engineHandler.removeMessages(13);
        }
        this.engineHandler.sendEmptyMessageDelayed(13, 10000L);
        this.networkCheckPending = true;
    }

    /**
     * Type 2 serves waiting requests that now have a ready ad and fails the others only if the
     * engine is idle.
     */
    private void giveUpReload() {
        Logger.log("call giveUpReload()", true);
        this.notifyWaitingLoaders(2);
    }

    /**
     * Binds the shared ConnectivityMonitor to the app context if it isn't bound yet, then adds
     * this engine once. connectivityBound is not reset anywhere, and removal happens in
     * releaseEngine.
     */
    private void registerNetworkListener() {
        if (!this.connectivityBound) {
            this.connectivityBound = true;
            if (!ConnectivityMonitor.getInstance().isBinded()) {
                ConnectivityMonitor.getInstance().bindIntoConnectivity(AppContext.getContext());
            }
            ConnectivityMonitor.getInstance().addListener(this);
        }
    }

    private void clearRetryConfigAds() {
        if (this.retryConfigAds != null && this.retryConfigAds.size() > 0) {
            this.retryConfigAds.clear();
        }
    }

    /**
     * Message 4, after the list request fails while online. It reloads first so that retries
     * continue up to the limit, then sends the tracking event the first time only.
     */
    private void notifyConfigLoadFailed() {
        Logger.log("call executeRecommendedConfigLoadFailed() tracefail: " + this.loadFailTraced, true);
        this.executeReload();
        if (!this.loadFailTraced) {
            this.loadFailTraced = true;
            Context context = AppContext.getContext();
            if (context != null) {
                EventTracker.trackConfigLoadFailed(context, "");
            }
        }
    }

    /**
     * Message 12, posted when the network returns. The list is copied and cleared first, because
     * an offline failure in downloadGameConfig may add the same ads back while the loop runs. Ads
     * whose config file has appeared meanwhile are skipped.
     */
    private void retryConfigDownloads() {
        if (this.retryConfigAds != null && this.retryConfigAds.size() > 0) {
            ArrayList<PlayableRecommendedAd> arrayList = new ArrayList<PlayableRecommendedAd>(this.retryConfigAds);
            this.retryConfigAds.clear();
            for (PlayableRecommendedAd ad : arrayList) {
                if (this.isAdConfigCached(ad)) continue;
                this.downloadGameConfig(ad);
            }
        }
    }

    /**
     * Message 13, ten seconds after an offline failure. If the network is back it does nothing,
     * since onNetWorkChanged handles recovery. If it is still down, waiting requests that have a
     * ready ad are served with type 1, and every remaining one is failed so that callers get an
     * answer.
     */
    private void checkNetworkAndRetry() {
        Logger.log("call executeCheckNetwork()  ", true);
        Context context = AppContext.getContext();
        if (context != null && !Util.isNetworkAvailable(context)) {
            this.notifyWaitingLoaders(1);
            Logger.log("call executeCheckNetwork()  left failed call size: " + this.waitingLoaders.size(), true);
            if (this.waitingLoaders.size() > 0) {
                ArrayList<AdLoadRequest> arrayList = new ArrayList<AdLoadRequest>(this.waitingLoaders);
                for (AdLoadRequest request : arrayList) {
                    this.notifyLoadFailed(request);
                }
                // notifyLoadFailed already removes each matching entry, so this clear only catches
                // what is left.
                if (this.waitingLoaders.size() > 0) {
                    this.waitingLoaders.clear();
                }
            }
        }
    }

    /**
     * Whole seconds since a millisecond timestamp, truncated. Example: a difference of 125,900 ms
     * gives 125.
     */
    private int elapsedSeconds(long since) {
        return (int)((System.currentTimeMillis() - since) / 1000L);
    }

    /**
     * Only sends a tracking event carrying the encoded JSON array of ad ids in list order, such as
     * ["a","b"]. It needs config.ads to be non-null.
     */
    private void saveAdIdList(Context context, PlayableRecommendedAdsConfig config) {
        List<PlayableRecommendedAd> list = config.ads;
        JSONArray adIds = new JSONArray();
        for (int i = 0; i < list.size(); ++i) {
            adIds.put(list.get(i).adId);
        }
        EventTracker.trackAdIds(context, EncodeUtil.encode(adIds.toString()), "");
    }

    /**
     * Message 7. It writes the still-encoded response to adId.json. takeGame decodes the file when
     * it reads it, and isAdConfigCached checks only that the file exists.
     */
    private void saveAdConfigResponse(AdConfigResponse adConfigResponse) throws Exception {
        FileUtil.writeFile(adConfigResponse.response, SdkConfig.getAdConfigPath(AppContext.getContext(), adConfigResponse.ad.adId + ".json"));
        Logger.log("\u4e92\u52a8\u5e7f\u544a\u914d\u7f6e" + adConfigResponse.ad.adName + "\u4e0b\u8f7d\u6210\u529f", true);
    }

    /**
     * Sets each ad's download path under the shared temp dir and its unpacked resourceDir, both
     * named by getResourceName(). downloadGameResource needs tempPath set first.
     */
    private void prepareAdPaths(PlayableRecommendedAdsConfig config) {
        List<PlayableRecommendedAd> list;
        Context context = AppContext.getContext();
        if (context != null && config != null && (list = config.ads) != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                PlayableRecommendedAd ad = list.get(i);
                String tempDir = SdkConfig.getResourceDir(context, "temp") + File.separator;
                ad.tempPath = tempDir + ad.getResourceName();
                ad.resourceDir = SdkConfig.getResourceDir(context, ad.getResourceName());
            }
        }
    }

    /**
     * Serves one request from the ads that are under their play limit, match the type and have
     * both files cached. Ads missing a file get a download started and are skipped this time. A
     * weighted random pick chooses among the rest, and with none, or a total weight of 0, the
     * request fails. An ad with weight 0 stays in the list but is never picked.
     */
    private void dispatchWaitingLoader(AdLoadRequest request) {
        List<PlayableRecommendedAd> list = this.adsConfig.ads;
        ArrayList<PlayableRecommendedAd> arrayList = new ArrayList<PlayableRecommendedAd>();
        int totalWeight = 0;
        for (int i = 0; i < list.size(); ++i) {
            PlayableRecommendedAd ad = list.get(i);
            // The play limit is checked first, so an exhausted ad starts no download.
            if (ad.playedTimes >= ad.maxPlayTimes) {
                Logger.log("\u4e92\u52a8\u5e7f\u544a" + ad.adName + "\u4eca\u65e5\u64ad\u653e\u6b21\u6570\u5df2\u8fbe\u4e0a\u9650", true);
                continue;
            }
            if (!this.isAdTypeMatch(ad.adType, request.adType)) continue;
            if (!this.hasCachedResources(ad)) {
                this.downloadGameResource(ad);
                continue;
            }
            if (!this.isAdConfigCached(ad)) {
                this.downloadGameConfig(ad);
                continue;
            }
            totalWeight += ad.weight;
            arrayList.add(ad);
        }
        if (arrayList.size() > 0 && totalWeight > 0) {
            this.takeRandomGame(request, arrayList, totalWeight);
        } else {
            this.notifyLoadFailed(request);
        }
    }

    /**
     * Reads and decodes the ad's saved config into metadata, stamps it with affkey, the user id
     * and the requested type, and fills in local paths for each playable. A type 3 ad takes its
     * first playable whose own type fits the request; any other ad takes its first playable. When
     * no playable fits, the request fails.
     */
    private void takeGame(AdLoadRequest request, PlayableRecommendedAd ad) {
        String adConfigPath = SdkConfig.getAdConfigPath(AppContext.getContext(), ad.adId + ".json");
        Logger.log("call takeGame()\uff0c adConfigPath\uff1a" + adConfigPath, true);
        MetaDataModel metaData = ConfigParser.parseMetaData(AvidDecode.decodeTextForString(FileUtil.readFile(adConfigPath), null));
        if (metaData != null) {
            metaData.setAdInfo(this.affkey, request.userId, request.adType, "");
            this.preparePlayableAssets(metaData);
            List<PlayableAdModel> adModels = metaData.ads;
            PlayableAdModel adModel = null;
            if (ad.adType == 3) {
                if (adModels != null) {
                    for (int i = 0; i < adModels.size(); ++i) {
                        if (!this.isReverseAdTypeMatch(adModels.get(i).adType, request.adType)) continue;
                        adModel = adModels.get(i);
                        break;
                    }
                }
            } else {
                adModel = adModels.get(0);
            }
            if (adModel != null) {
                adModel.adId = ad.adId;
                this.prepareGame(ad.adId, request, adModel);
            } else {
                this.notifyLoadFailed(request);
            }
        } else {
            // Deleting the unreadable file makes isAdConfigCached false, so the new download isn't
            // skipped and the ad drops out of the ready checks until it arrives.
            File file = new File(adConfigPath);
            if (file.exists()) {
                file.delete();
            }
            this.downloadGameConfig(ad);
            this.notifyLoadFailed(request);
        }
    }

    /**
     * Maps a random number in the range 0 to totalWeight-1 onto running weight sums. Example:
     * weights 2 and 3 give a total of 5; a pick of 0 or 1 reaches the first sum of 2 and takes the
     * first ad, while 2 to 4 take the second.
     */
    private void takeRandomGame(AdLoadRequest request, ArrayList<PlayableRecommendedAd> arrayList, int totalWeight) {
        Logger.log("call takeGameRandomly()", true);
        int pick = new Random().nextInt(totalWeight);
        int weightSum = 0;
        for (int i = 0; i < arrayList.size(); ++i) {
            PlayableRecommendedAd ad = arrayList.get(i);
            weightSum += ad.weight;
            // The test pick+1 > weightSum skips an ad until the running sum reaches pick+1.
            if (pick + 1 > weightSum) continue;
            this.takeGame(request, ad);
            break;
        }
    }

    /**
     * Each playable gets its unpacked dir and its download dir under temp, both named by
     * resourceId. Without a Context those entries are left unchanged.
     */
    private void preparePlayableAssets(MetaDataModel metaDataModel) {
        List<PlayableAdModel> list = metaDataModel.ads;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); ++i) {
                PlayableAdModel playableAdModel = list.get(i);
                Context context = AppContext.getContext();
                if (context == null) continue;
                playableAdModel.resourceDir = SdkConfig.getResourceDir(context, playableAdModel.resourceId);
                String tempDir = SdkConfig.getResourceDir(context, "temp") + File.separator;
                playableAdModel.downloadDir = tempDir + playableAdModel.resourceId;
            }
        }
    }

    /**
     * Chooses the success or failure callback by whether a playable model was found.
     */
    private void prepareGame(String adId, AdLoadRequest request, PlayableAdModel playableAdModel) {
        Logger.log("call prepareGame()\uff0c playableAdModel\uff1a" + playableAdModel, true);
        if (playableAdModel != null) {
            this.notifyLoadSuccess(adId, request, playableAdModel);
        } else {
            this.notifyLoadFailed(request);
        }
    }

    /**
     * Uses the same type pairing as isAdTypeMatch but without the type 3 wildcard. It is applied
     * to the playables inside a type 3 ad.
     */
    private boolean isReverseAdTypeMatch(int adType, int requestedType) {
        return requestedType == PlayableSdkBase.RECOMMEND_IL && adType == 2 || requestedType == PlayableSdkBase.RECOMMEND_RD && adType == 1;
    }

    /**
     * Checks only that the file exists; its content is checked when takeGame parses it. Without a
     * Context an ad counts as not cached.
     */
    private boolean isAdConfigCached(PlayableRecommendedAd ad) {
        Context context = AppContext.getContext();
        if (context != null) {
            return new File(SdkConfig.getAdConfigPath(context, ad.adId + ".json")).exists();
        }
        return false;
    }

    // ad type 3 serves every request; otherwise requested type 4 takes ad type 2 and 3 takes 1
    private boolean isAdTypeMatch(int adType, int requestedType) {
        return adType == 3 || requestedType == PlayableSdkBase.RECOMMEND_IL && adType == 2 || requestedType == PlayableSdkBase.RECOMMEND_RD && adType == 1;
    }

    /**
     * An ad has resources when its unpacked directory exists and lists at least one entry. A
     * missing or empty directory, or no Context, means it is downloaded again.
     */
    private boolean hasCachedResources(PlayableRecommendedAd ad) {
        Context context = AppContext.getContext();
        if (context != null) {
            File file = new File(SdkConfig.getResourceDir(context, ad.getResourceName()));
            if (file.exists()) {
                String[] files = file.list();
                if (files != null && files.length > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Message 3, for a config from the server or from the cache. It sets paths, lets the manager
     * clear games that are not in the list, and drops parked config retries. It then starts config
     * and resource downloads for anything missing. If at least one ad already has both files,
     * waiting requests are answered at once with type 2; otherwise they wait for the downloads.
     */
    private void cacheAdsConfig(PlayableRecommendedAdsConfig config) throws Exception {
        this.prepareAdPaths(config);
        PlayableAdManager.getInstance().clearUnusedGames(AppContext.getContext(), config.ads);
        List<PlayableRecommendedAd> list = config.ads;
        this.clearRetryConfigAds();
        if (list != null && list.size() > 0) {
            boolean anyReady = false;
            for (int i = 0; i < list.size(); ++i) {
                PlayableRecommendedAd ad = list.get(i);
                boolean configCached = this.isAdConfigCached(ad);
                boolean resourcesCached = this.hasCachedResources(ad);
                if (!configCached) {
                    this.downloadGameConfig(ad);
                }
                if (!resourcesCached) {
                    this.downloadGameResource(ad);
                }
                if (!configCached || !resourcesCached) continue;
                anyReady = true;
            }
            if (anyReady) {
                this.notifyWaitingLoaders(2);
            }
        }
    }

    /**
     * Removes every waiting entry with the same type and user, then posts message 2 carrying the
     * user id and callback flag. After release the handler is null, so nothing is removed or sent.
     */
    private void notifyLoadFailed(AdLoadRequest request) {
        if (this.callbackHandler != null) {
            Logger.log("call notifyLoadFailed() at: " + request.userId, true);
            this.removeWaitingLoader(request);
            AdLoadResult result = new AdLoadResult();
            result.userId = request.userId;
            result.needCallback = request.needCallback;
            this.callbackHandler.obtainMessage(2, result).sendToTarget();
        }
    }

    /**
     * Posts message 1 with the chosen ad id and playable model. Without a Context nothing is
     * posted and the request stays waiting.
     */
    private void notifyLoadSuccess(String adId, AdLoadRequest request, PlayableAdModel playableAdModel) {
        Context context = AppContext.getContext();
        if (context != null) {
            this.removeWaitingLoader(request);
            AdLoadResult result = new AdLoadResult();
            result.adId = adId;
            result.userId = request.userId;
            result.adModel = playableAdModel;
            result.needCallback = request.needCallback;
            this.callbackHandler.obtainMessage(1, result).sendToTarget();
        }
    }

    /**
     * Matches by adType plus userId rather than by object, so repeated requests from one user for
     * one type share a single waiting entry.
     */
    private boolean hasWaitingLoader(AdLoadRequest request) {
        if (this.waitingLoaders != null) {
            for (AdLoadRequest waiting : this.waitingLoaders) {
                if (waiting.adType != request.adType || !waiting.userId.equals(request.userId)) continue;
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts a per-ad config only when it is non-empty, not HTML, still non-HTML after decoding,
     * and parses as JSON whose code field is 200. Example: a body with code 500 logs the code and
     * msg and returns false. Any exception also returns false.
     */
    private boolean isGameConfigRight(String content, boolean encoded) {
        try {
            if (!TextUtils.isEmpty(content) && !this.isHtmlResponse(content)) {
                if (encoded) {
                    content = AvidDecode.decodeTextForString(content, null);
                }
                if (!TextUtils.isEmpty(content) && !this.isHtmlResponse(content)) {
                    JSONObject json = new JSONObject(content);
                    int code = json.optInt("code");
                    if (code == 200) {
                        return true;
                    }
                    String msg = json.optString("msg");
                    Logger.log("call isGameConfigRight() Ad Config \u5185\u5bb9\u4e0d\u6b63\u786e\uff0ccode: " + code, true);
                    Logger.log("call isGameConfigRight() Ad Config \u5185\u5bb9\u4e0d\u6b63\u786e\uff0cmsg: " + msg, true);
                }
                return false;
            }
            return false;
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        return false;
    }

    /**
     * Runs when a config download is abandoned. Waiting requests are failed only when no other
     * config request is in flight or parked, this ad's config is still absent and no ad of its
     * type is ready. Even then, each request that has a ready ad of its own type keeps waiting.
     */
    private void giveUpDownConfig(PlayableRecommendedAd ad) {
        Logger.log("call giveUpDownConfig()", true);
        if (ad != null) {
            Logger.log("giveUpDownConfig adId " + ad.adId, true);
            Logger.log("giveUpDownConfig ad_name " + ad.adName, true);
            Logger.log("giveUpDownConfig resource_url " + ad.resourceUrl, true);
            if (this.waitingLoaders.size() > 0 && this.pendingConfigIds.size() == 0 && this.retryConfigAds.size() == 0 && !this.isAdConfigCached(ad) && !this.hasReadyAdOfType(ad.adType)) {
                ArrayList<AdLoadRequest> arrayList = new ArrayList<AdLoadRequest>();
                for (AdLoadRequest request : this.waitingLoaders) {
                    if (this.hasReadyAdOfType(request.adType)) continue;
                    arrayList.add(request);
                }
                if (arrayList.size() > 0) {
                    for (AdLoadRequest request : arrayList) {
                        this.notifyLoadFailed(request);
                    }
                }
            }
        }
    }

    /**
     * Requests one ad's config, with its type and id in the query. A valid response goes to the
     * engine thread as message 7; bad content gives up at once, and a network failure is retried
     * while offline.
     */
    private void downloadGameConfig(final PlayableRecommendedAd ad) {
        if (this.pendingConfigIds.contains(ad.adId)) {
            return;
        }
        this.pendingConfigIds.add(ad.adId);
        Context context = AppContext.getContext();
        if (context == null) {
            return;
        }
        String packageName = context.getPackageName();
        boolean isOverseas = PlayableAdManager.getInstance().isEnvEnabled("BeldedorPlayableRecommendedAd");
        Uri.Builder builder = Uri.parse(isOverseas ? "http://ads-api.global.example" : "http://ads-api.china.example").buildUpon();
        builder.appendEncodedPath("video_ads");
        String url = builder.toString() + "?__pkg=" + packageName + "&__sdk_ver=" + SdkConfig.VERSION + "&__ad_business=recommend&ht_ad_type=" + ad.adType + "&__ad_id=" + ad.adId;
        RequestSuccessListener successListener = new RequestSuccessListener(){

            @Override
            public void onSuccess(Object result) {
                this.handleResponse((String)result);
            }

            public void handleResponse(String response) {
                if (RecommendEngine.this.engineHandler == null) {
                    return; // the engine was stopped
                }
                RecommendEngine.this.pendingConfigIds.remove(ad.adId);
                // Bad content is not retried; only network failures go through the retry list.
                if (!RecommendEngine.this.isGameConfigRight(response, true)) {
                    Logger.log("\u4e92\u52a8\u5e7f\u544a" + ad.adName + "\u914d\u7f6e\u4e0b\u8f7d\u5185\u5bb9\u4e0d\u6b63\u786e...", true);
                    RecommendEngine.this.giveUpDownConfig(ad);
                } else {
                    AdConfigResponse adConfigResponse = new AdConfigResponse();
                    adConfigResponse.ad = ad;
                    adConfigResponse.response = response;
                    RecommendEngine.this.engineHandler.obtainMessage(7, adConfigResponse).sendToTarget();
                }
            }
        };
        RequestFailListener failListener = new RequestFailListener(){

            @Override
            public void onFail() {
                if (RecommendEngine.this.engineHandler == null) {
                    return; // the engine was stopped
                }
                Logger.log("\u4e92\u52a8\u5e7f\u544a" + ad.adName + "\u914d\u7f6e\u4e0b\u8f7d\u5931\u8d25\uff0c\u51c6\u5907\u91cd\u65b0\u4e0b\u8f7d...", true);
                RecommendEngine.this.pendingConfigIds.remove(ad.adId);
                Context context = AppContext.getContext();
                // Offline: the ad is parked for message 12 and a network check is set.
                // configRetryTimes lives on the ad object, so failures 1 to 3 are parked and the
                // fourth gives up.
                if (context != null && RecommendEngine.this.retryConfigAds != null && !Util.isNetworkAvailable(context)) {
                    Logger.log("downloadGameConfig() net is no ready, wait it resume ", true);
                    RecommendEngine.this.registerNetworkListener();
                    ++ad.configRetryTimes;
                    if (ad.configRetryTimes <= 3) {
                        if (!RecommendEngine.this.retryConfigAds.contains(ad)) {
                            RecommendEngine.this.retryConfigAds.add(ad);
                        }
                        RecommendEngine.this.scheduleNetworkCheck();
                    } else {
                        if (RecommendEngine.this.retryConfigAds.contains(ad)) {
                            RecommendEngine.this.retryConfigAds.remove(ad);
                        }
                        RecommendEngine.this.giveUpDownConfig(ad);
                    }
                } else {
                    if (RecommendEngine.this.retryConfigAds.contains(ad)) {
                        RecommendEngine.this.retryConfigAds.remove(ad);
                    }
                    RecommendEngine.this.giveUpDownConfig(ad);
                }
            }
        };
        HashMap<String, String> params = RequestParams.build(context, this.affkey);
        String body = AvidDecode.encodeTextForString(new UrlQuery().addParams((Map) params).toString(), null);
        Logger.log("downloadGameConfig() down ad config  url: " + url, true);
        Logger.log("downloadGameConfig() down ad config body: " + body, true);
        Logger.log("downloadGameConfig() down ad config isOverseas: " + isOverseas, true);
        // A new request object is created per call, so several ads can download their configs at
        // once.
        HttpRequest request = new HttpRequest(url);
        request.setBody(body);
        request.setSuccessListener(successListener);
        request.setFailListener(failListener);
        request.startRequest();
    }

    /**
     * Queues the ad's resource file in DownQueue and starts the queue if it isn't downloading. A
     * parked failed request with the same url is dropped first so that the new one replaces it. A
     * non-numeric resourceSize makes Integer.parseInt throw out of this method.
     */
    private void downloadGameResource(PlayableRecommendedAd ad) {
        if (this.pendingResourceIds.contains(ad.adId)) {
            return;
        }
        this.pendingResourceIds.add(ad.adId);
        if (this.failedResources.size() > 0) {
            ResQuest failedQuest = this.findFailedResource(ad.resourceUrl);
            if (failedQuest != null) {
                this.failedResources.remove(failedQuest);
            }
        }
        String fileName = ad.adName;
        // Example: an adName of game saves as game.zgp, while game.v1 keeps its name.
        if (!fileName.contains(".")) {
            fileName = fileName + ".zgp";
        }
        ResQuest resQuest = new ResQuest();
        resQuest.url = ad.resourceUrl;
        resQuest.fileSize = Integer.parseInt(ad.resourceSize);
        resQuest.savepath = ad.tempPath + File.separator + fileName;
        Context context = AppContext.getContext();
        // A save path that resolves outside the temp dir, for instance through ".." in adName, is
        // refused and the id released so that it isn't stuck as pending.
        if (context == null || !this.isInsideDir(SdkConfig.getResourceDir(context, "temp"), resQuest.savepath)) {
            Logger.log("downloadGameResource() invalid save path for adid: " + ad.adId, true);
            this.pendingResourceIds.remove(ad.adId);
            return;
        }
        // The ad id is the name that the download callback uses to clear pendingResourceIds and to
        // report failures.
        resQuest.name = ad.adId;
        resQuest.processCallback = this.downCallback;
        this.downQueue.addDownResQuest(resQuest);
        if (!this.downQueue.isDowning()) {
            this.downQueue.start();
        }
    }

    /**
     * Message 8. The manager unpacks the downloaded file into the game path. A result of 0 answers
     * waiting requests with type 2, and any other result with type 0, which fails them only once
     * the engine is idle.
     */
    private void cacheResource(Object downloaded) throws Exception {
        this.resetReloadCount();
        ResQuest resQuest = (ResQuest)downloaded;
        Context context = AppContext.getContext();
        if (context != null) {
            int parseResult = PlayableAdManager.getInstance().parseDownloadedFile(context, resQuest, SdkConfig.getGamePath(context));
            Logger.log("call executeCacheResource() parseFileResult: " + parseResult, true);
            if (parseResult == 0) {
                this.notifyWaitingLoaders(2);
            } else {
                this.notifyWaitingLoaders(0);
            }
        }
    }

    /**
     * contains() compares objects here, so callers check hasWaitingLoader first to match by type
     * and user.
     */
    private void addWaitingLoader(AdLoadRequest request) {
        if (this.waitingLoaders != null && !this.waitingLoaders.contains(request)) {
            this.waitingLoaders.add(request);
        }
    }

    /**
     * Matches are collected and then removed in one call, so the Vector isn't changed while it is
     * being iterated.
     */
    private void removeWaitingLoader(AdLoadRequest request) {
        if (this.waitingLoaders.size() > 0) {
            ArrayList<AdLoadRequest> arrayList = new ArrayList<AdLoadRequest>();
            for (AdLoadRequest waiting : this.waitingLoaders) {
                if (waiting.adType != request.adType || !waiting.userId.equals(request.userId)) continue;
                arrayList.add(waiting);
            }
            if (arrayList.size() > 0) {
                this.waitingLoaders.removeAll(arrayList);
            }
        }
    }

    /**
     * Message 6. With no ready ad of the type, the request waits only if it wants a callback, so a
     * request without one gets no answer here; the gaid and reload counters reset and a load
     * starts. With an expired config and no load running, it waits and a reload starts. Otherwise
     * it is served at once, and missing files are topped up unless a load runs.
     */
    private void handleTakeAd(AdLoadRequest request) throws Exception {
        if (!this.hasReadyAdOfType(request.adType)) {
            if (request.needCallback) {
                Logger.log("call executeTakeAd(), need callback", true);
                if (!this.hasWaitingLoader(request)) {
                    this.addWaitingLoader(request);
                    Logger.log("call executeTakeAd(), insert loadholder , size: " + this.waitingLoaders.size(), true);
                }
            }
            this.gaidRetries = 0;
            this.resetReloadCount();
            this.executeReload();
        } else {
            int elapsed = this.elapsedSeconds(this.adsConfig.fetchTime);
            if (!this.loading && elapsed > this.adsConfig.ttl) {
                if (!this.hasWaitingLoader(request)) {
                    this.addWaitingLoader(request);
                    Logger.log("call executeTakeAd(), insert loadholder , size: " + this.waitingLoaders.size(), true);
                }
                this.resetReloadCount();
                this.executeReload();
            } else {
                Logger.log("call executeTakeAd(), is game ready", true);
                this.dispatchWaitingLoader(request);
                if (!this.loading) {
                    this.checkAllAdsDone();
                }
            }
        }
    }

    /**
     * Example: after a reset, calls 1 to 5 run executeLoad and the sixth gives up. The count rises
     * even when executeLoad returns early because a load is already running.
     */
    private void executeReload() {
        Logger.log("call executeReload() " + this.reloadCount, true);
        this.reloadCount++;
        if (this.reloadCount <= 5) {
            this.executeLoad();
        } else {
            this.giveUpReload();
        }
    }

    /**
     * Prefers the saved affkey.json when it parses and fetchTime is no more than ttl seconds old.
     * An expired file is deleted and fetched again, and a corrupt or missing one is fetched from
     * the server. loading is set before the branches and cleared by the cache path or the request
     * callbacks.
     */
    private void executeLoad() {
        if (this.loading) {
            return;
        }
        this.loading = true;
        this.waitingNetwork = false;
        Context context = AppContext.getContext();
        if (context != null) {
            String configPath = SdkConfig.getConfigPath(context, this.affkey + ".json");
            String cachedConfig = FileUtil.readFile(configPath);
            if (!TextUtils.isEmpty(cachedConfig)) {
                this.adsConfig = ConfigParser.parseRecommendedConfig(cachedConfig);
                if (this.adsConfig != null) {
                    int elapsed = this.elapsedSeconds(this.adsConfig.fetchTime);
                    if (elapsed > this.adsConfig.ttl) {
                        Logger.log("executeLoad() \u914d\u7f6e\u5df2\u5931\u6548,\u91cd\u65b0\u4e0b\u8f7d\u914d\u7f6e, diftime: " + elapsed + ", ttl: " + this.adsConfig.ttl, true);
                        File file = new File(configPath);
                        if (file.exists()) {
                            file.delete();
                        }
                        this.requestRecommendedConfig();
                    } else {
                        Logger.log("executeLoad() \u8bfb\u53d6\u7f13\u5b58\u914d\u7f6e...", true);
                        this.loading = false;
                        // A cached config goes through message 3 like a fresh one, so any missing
                        // files are downloaded.
                        this.engineHandler.obtainMessage(3, this.adsConfig).sendToTarget();
                    }
                } else {
                    Logger.log("executeLoad() \u7f13\u5b58\u914d\u7f6e\u6587\u4ef6\u635f\u574f\uff0c\u91cd\u65b0\u4e0b\u8f7d...", true);
                    this.requestRecommendedConfig();
                }
            } else {
                Logger.log("executeLoad() \u65e0\u7f13\u5b58\u914d\u7f6e\uff0c\u5f00\u59cb\u4e0b\u8f7d\u914d\u7f6e...", true);
                this.requestRecommendedConfig();
            }
        }
    }

    /**
     * Ready means the type matches, the config file exists and the resource dir is non-empty. Play
     * limits are not checked here, so dispatchWaitingLoader can still fail a request this method
     * reports as ready.
     */
    boolean hasReadyAdOfType(int adType) {
        if (this.adsConfig != null) {
            List<PlayableRecommendedAd> list = this.adsConfig.ads;
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); ++i) {
                    PlayableRecommendedAd ad = list.get(i);
                    if (!this.isAdTypeMatch(ad.adType, adType) || !this.isAdConfigCached(ad) || !this.hasCachedResources(ad)) continue;
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Answers a snapshot of the waiting requests. Type 1 serves only those with a ready ad. Type 0
     * fails every request once the engine is idle. Type 2 serves those with a ready ad and fails
     * the rest once idle. The copy lets the answer methods remove entries while the loop runs.
     */
    private void notifyWaitingLoaders(int notifyType) {
        Logger.log("call notifyWaitingLoaderAfterReady(), notify: " + notifyType + ", size: " + this.waitingLoaders.size(), true);
        if (this.waitingLoaders.size() > 0) {
            ArrayList<AdLoadRequest> arrayList = new ArrayList<AdLoadRequest>(this.waitingLoaders);
            for (AdLoadRequest request : arrayList) {
                if (notifyType == 1) {
                    if (!this.hasReadyAdOfType(request.adType)) continue;
                    this.dispatchWaitingLoader(request);
                    continue;
                }
                if (notifyType == 0) {
                    if (!this.isIdle()) continue;
                    this.notifyLoadFailed(request);
                    continue;
                }
                if (notifyType != 2) continue;
                if (this.hasReadyAdOfType(request.adType)) {
                    this.dispatchWaitingLoader(request);
                    continue;
                }
                if (!this.isIdle()) continue;
                this.notifyLoadFailed(request);
            }
        }
    }

    /**
     * Message 2. The callback handler is cleared first so no more results are sent. The thread is
     * quit, and the engine handler, which every callback checks, is released and nulled. Parked
     * config retries are dropped and network listening ends.
     */
    private void releaseEngine() throws Exception {
        this.callbackHandler = null;
        if (this.workerThread != null) {
            this.workerThread.quit();
            this.workerThread = null;
        }
        if (this.engineHandler != null) {
            this.engineHandler.release();
            this.engineHandler = null;
        }
        this.clearRetryConfigAds();
        ConnectivityMonitor.getInstance().removeListener(this);
    }

    /**
     * Builds the request and hands it to the engine thread as message 6. The result arrives later
     * on the callback handler.
     */
    void requestAd(String userId, int adType, boolean needCallback) {
        AdLoadRequest request = new AdLoadRequest();
        request.userId = userId;
        request.adType = adType;
        request.needCallback = needCallback;
        this.engineHandler.obtainMessage(6, request).sendToTarget();
    }

    public boolean isValid() {
        return this.adsConfig != null && this.adsConfig.ads != null && this.adsConfig.ads.size() != 0 && AppContext.getContext() != null && this.elapsedSeconds(this.adsConfig.fetchTime) > this.adsConfig.ttl;
    }

    /**
     * On connect it cancels the pending network check, retries a parked list request when no load
     * runs, posts message 12 for parked config retries and requeues parked resource downloads.
     * With nothing parked, it restarts the queue when it is idle or has more work. Disconnect
     * events change nothing.
     */
    @Override
    public void onNetWorkChanged(boolean connected, boolean wifi) {
        Logger.log("onNetWorkChanged, connted " + connected + ", wifi " + wifi, true);
        if (connected) {
            if (this.networkCheckPending) {
                this.networkCheckPending = false;
                this.engineHandler.removeMessages(13);
            }
            if (this.waitingNetwork) {
                this.waitingNetwork = false;
                if (!this.loading) {
                    Logger.log("\u7f51\u7edc\u6062\u590d\u540e\uff0c\u518d\u6b21\u8c03\u7528 downloadRecommendedConfig()", true);
                    this.requestRecommendedConfig();
                }
            }
            if (this.retryConfigAds != null && this.retryConfigAds.size() > 0) {
                Logger.log("\u7f51\u7edc\u6062\u590d\u540e\uff0c\u518d\u6b21\u53d1\u9001 MSG_RETRY_GAMECONFIG", true);
                this.engineHandler.sendEmptyMessage(12);
            }
            Logger.log("\u7f51\u7edc\u6062\u590d\u540e\uff0c\u4e92\u63a8\u8d44\u6e90\u4e0b\u8f7d\u5931\u8d25\u7684\u6570\u91cf\uff1a" + this.failedResources.size(), true);
            if (this.failedResources.size() > 0) {
                // The list is copied and cleared before requeueing, so failures during the new
                // attempts land in a fresh list.
                ArrayList<ResQuest> arrayList = new ArrayList<ResQuest>(this.failedResources);
                this.failedResources.clear();
                for (ResQuest resQuest : arrayList) {
                    this.downQueue.addDownResQuest(resQuest);
                }
                if (!this.downQueue.isDowning()) {
                    Logger.log("\u7f51\u7edc\u6062\u590d\u540e\uff0c\u4e92\u63a8\u8d44\u6e90\u6062\u590d\u4e0b\u8f7d", true);
                    this.downQueue.start();
                } else {
                    Logger.log("\u7f51\u7edc\u6062\u590d\u540e\uff0c\u4e92\u63a8\u8d44\u6e90\u6b63\u5728\u4e0b\u8f7d\uff0c\u5931\u8d25\u8d44\u6e90\u7f6e\u540e\u8fdb\u884c", true);
                }
            } else if (!this.downQueue.isDowning() || this.downQueue.isHasNext()) {
                this.downQueue.start();
            }
        }
    }

    /**
     * Drops every queued message, including delayed retries and network checks, then posts message
     * 2 so that release runs on the engine thread.
     */
    public void stop() {
        this.engineHandler.removeCallbacksAndMessages(null);
        this.engineHandler.obtainMessage(2).sendToTarget();
    }

    /**
     * Message 11 records the play on the engine thread, where the saved config file is rewritten.
     */
    void reportAdPlayed(String adId) {
        this.engineHandler.obtainMessage(11, adId).sendToTarget();
    }

    /**
     * Carries the ad and its raw response body from the HTTP callback to the engine thread for
     * message 7.
     */
    private static final class AdConfigResponse {
        public PlayableRecommendedAd ad;
        public String response;
    }

    /**
     * Holds the engine through a WeakReference so queued messages don't keep it alive, and
     * dispatches each message code to one engine method on the worker thread.
     */
    private static final class EngineHandler
    extends Handler {
        private WeakReference<RecommendEngine> engineRef;

        EngineHandler(Looper looper, RecommendEngine recommendEngine) {
            super(looper);
            this.engineRef = new WeakReference<RecommendEngine>(recommendEngine);
        }

        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if (this.engineRef != null) {
                RecommendEngine recommendEngine = this.engineRef.get();
                if (recommendEngine != null) {
                    try {
                        switch (message.what) {
                            case 5: {
                                recommendEngine.handleConfigResponse(message.obj.toString());
                                break;
                            }
                            case 6: {
                                recommendEngine.handleTakeAd((AdLoadRequest)message.obj);
                                break;
                            }
                            case 1: {
                                recommendEngine.executeLoad();
                                break;
                            }
                            case 2: {
                                recommendEngine.releaseEngine();
                                break;
                            }
                            case 8: {
                                recommendEngine.cacheResource(message.obj);
                                break;
                            }
                            case 3: {
                                recommendEngine.cacheAdsConfig((PlayableRecommendedAdsConfig)message.obj);
                                break;
                            }
                            case 7: {
                                recommendEngine.saveAdConfigResponse((AdConfigResponse)message.obj);
                                break;
                            }
                            case 9: {
                                recommendEngine.reportResourceDownloadFailed(message.obj.toString());
                                break;
                            }
                            case 10: {
                                Logger.log("call handleMessage() in handler: ", true);
                                recommendEngine.executeReload();
                                break;
                            }
                            case 4: {
                                recommendEngine.notifyConfigLoadFailed();
                                break;
                            }
                            case 11: {
                                recommendEngine.recordAdPlayed(message.obj.toString());
                                break;
                            }
                            case 12: {
                                recommendEngine.retryConfigDownloads();
                                break;
                            }
                            case 13: {
                                recommendEngine.checkNetworkAndRetry();
                                break;
                            }
                        }
                    }
                    catch (Throwable throwable) {
                        throwable.printStackTrace();
                        // A throwable from any step is caught here: the request carried by the
                        // message, if any, fails, and waiting requests fail if the engine is idle.
                        if (message.obj instanceof AdLoadRequest) {
                            recommendEngine.notifyLoadFailed((AdLoadRequest)message.obj);
                        }
                        recommendEngine.notifyWaitingLoaders(0);
                    }
                }
            }
        }

        /**
         * Drops queued messages and the engine reference, so any later message finds no engine and
         * is ignored.
         */
        public void release() {
            this.removeCallbacksAndMessages(null);
            this.engineRef.clear();
        }
    }

}
