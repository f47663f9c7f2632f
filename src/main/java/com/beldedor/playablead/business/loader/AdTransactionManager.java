/*
 * Loads and keeps ready one ad slot's playable ad on a private HandlerThread. The package-level
 * entry points load, preloadNext and stop only post messages to TransactionHandler, which runs
 * each step serially on that thread and turns any thrown error into onLoadFailed. A load first
 * tries the cached config file, otherwise sends an HTTP request whose callbacks re-enter the
 * thread as messages. It then decodes and parses the config, downloads the first ad's resource and
 * posts MSG_MODEL_READY or MSG_LOAD_FAILED to the caller's uiHandler. Shared state is adConfig
 * with the loading, configStale and pendingShow flags, while cacheCounts mirrors the use counts
 * this instance added to PlayableAdManager.
 */
package com.beldedor.playablead.business.loader;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.beldedor.ads.tool.down.ResQuest;
import com.beldedor.ads.tool.http.UrlQuery;
import com.beldedor.channel.BeldedorAnalysis;
import com.beldedor.playablead.business.ConfigParser;
import com.beldedor.playablead.business.AppContext;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.RequestParams;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.business.log.Logger;
import com.beldedor.playablead.business.stats.StatsReporter;
import com.beldedor.playablead.http.HttpRequest;
import com.beldedor.playablead.http.listener.RequestFailListener;
import com.beldedor.playablead.http.listener.RequestSuccessListener;
import com.beldedor.playablead.scene.models.MetaDataModel;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.beldedor.playablead.util.FileUtil;
import com.beldedor.playablead.util.PackageUtils;
import com.sm.avid.decode.AvidDecode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Internally called by {@link PlayableAdLoader}.
 * <p>Manages the transactions of Interactive Advertisement of a specific Ad ID.
 * <p>Services:
 *  <li>Requests the Ad config from the server or reads it from the cache</li>
 *  <li>Downloads the Ad resources</li>
 *  <li>Monitors PlayableAd expiration</li>
 *  <li>Resource cleaning when no longer in use.</li>
 */
final class AdTransactionManager {

    /**
     * Turns a config response into MSG_CONFIG_RESPONSE on the transaction thread; the weak
     * reference lets a pending request outlive the manager without keeping it reachable.
     */
    private static final class ResultCallback implements RequestSuccessListener {

        private WeakReference<AdTransactionManager> owner;

        ResultCallback(AdTransactionManager manager) {
            owner = new WeakReference<>(manager);
        }

        @Override
        public void onSuccess(Object data) {
            // The response is cast to String, so the HTTP layer must deliver text here.
            onResult((String)data);
        }

        public void release() {
        }

        public void onResult(String result) {
            // Resumes the cleanup paused by requestConfig, even when the manager is already gone,
            // so cleanup is not left paused.
            PlayableAdManager.getInstance().resumeCleanup();
            if (owner!=null && owner.get()!=null && owner.get().transactionHandler !=null) {
                owner.get().transactionHandler.obtainMessage(TransactionHandler.MSG_CONFIG_RESPONSE, result)
                        .sendToTarget();
            }
        }
    }

    /**
     * On request failure resumes cleanup and posts MSG_SHOW_FALLBACK with an empty string, which
     * showFallback reports as the advertiser.
     */
    private static final class ConfigListener implements RequestFailListener {

        private WeakReference<AdTransactionManager> owner;

        ConfigListener(AdTransactionManager manager) {
            owner = new WeakReference<>(manager);
        }

        public void release() {
            owner.clear();
        }

        @Override
        public void onFail() {
            PlayableAdManager.getInstance().resumeCleanup();
            if (owner!=null && owner.get()!=null && owner.get().transactionHandler !=null) {
                owner.get().transactionHandler.obtainMessage(TransactionHandler.MSG_SHOW_FALLBACK, "")
                        .sendToTarget();
            }
        }
    }

    /**
     * Bound to transactionThread's looper, so every step dispatched here runs one at a time on
     * that thread and can share fields without further locking.
     */
    private static final class TransactionHandler extends Handler {

        private WeakReference<AdTransactionManager> owner;

        private static final int MSG_CHECK_EXPIRY = 55;

        private static final int MSG_RESELECT_AD = 56;

        private static final int MSG_REQUEST_AD_CONFIG = 48;

        private static final int MSG_CONFIG_RESPONSE = 50;

        private static final int MSG_DOWNLOAD_RESOURCES = 49;

        private static final int MSG_DESTROY = 53;
        private static final int MSG_SHOW_FALLBACK = 51;

        private static final int MSG_PRELOAD = 57;

        TransactionHandler(Looper looper, AdTransactionManager manager) {
            super(looper);
            owner = new WeakReference<>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (owner!=null) {
                AdTransactionManager value = owner.get();
                if (value!=null) {
                    try{
                        switch (msg.what) {
                            case MSG_REQUEST_AD_CONFIG:
                                value.requestAd();
                                break;
                            case MSG_CHECK_EXPIRY:
                                value.checkExpiry();
                                break;
                            case MSG_RESELECT_AD:
                                value.retryLoad();
                                break;
                            case MSG_DOWNLOAD_RESOURCES:
                                value.downloadResource();
                                break;
                            case MSG_DESTROY:
                                value.shutdown();
                                break;
                            case MSG_CONFIG_RESPONSE:
                                value.onConfigResponse(msg.obj);
                                break;
                            case MSG_SHOW_FALLBACK:
                                value.showFallback(msg.obj.toString());
                                break;
                            case MSG_PRELOAD:
                                value.requestConfig();
                                break;
                        }
                    }catch (Throwable e) {
                        value.onLoadFailed();
                    }
                }
            }
        }

        public void release() {
            owner.clear();
        }
    }

    private ResultCallback resultListener;

    private ConfigListener failListener;

    private Handler uiHandler;

    private HttpRequest request;

    private HandlerThread transactionThread;

    private TransactionHandler transactionHandler;

    /**
     * Last parsed config; each parse replaces it and a rejected parse sets it to null, and only
     * ads.get(0) is ever shown.
     */
    private MetaDataModel adConfig;

    /**
     * Set by onLoadFailed so the next requestAd skips the cache and goes to the network; cleared
     * when a response arrives.
     */
    private boolean configStale;

    /**
     * Guards requestAd against overlapping loads; every terminal outcome clears it through
     * resetLoading.
     */
    private boolean loading;

    /**
     * Per resourceId count of use increments made by this instance, so shutdown can subtract
     * exactly those from PlayableAdManager.
     */
    private HashMap<String, Integer> cacheCounts;

    private String userId;

    private String cpApId;

    private String affkey;

    /**
     * Download callbacks run on the thread the download manager chooses; on success the ad becomes
     * ready and the fill is reported if still pending.
     */
    DownloadListener downloadListener = new DownloadListener() {
        @Override
        public void onDownloadSuccess(ResQuest down) {
            onDownloadComplete(down);
            if (pendingShow) {
                showAd();
            }
        }

        @Override
        public void onDownloadFailed() {
            onLoadFailed();
        }
    };

    private int adType;

    /**
     * Set when a network request starts and cleared by showAd, so each requested ad reports its
     * fill once it is ready.
     */
    private boolean pendingShow;

    /**
     * Starts one dedicated thread per instance; stop must be called for shutdown to quit it.
     */
    AdTransactionManager(final Handler uiHandler, String userId, int adType, String affkey) {
        this.affkey = affkey;
        this.userId = userId;
        this.adType = adType;
        this.uiHandler = uiHandler;
        transactionThread = new HandlerThread("PlayableAdTransactionsThread");
        transactionThread.start();
        transactionHandler = new TransactionHandler(transactionThread.getLooper(), this);
        resultListener = new ResultCallback(this);
        failListener = new ConfigListener(this);
        cacheCounts = new HashMap<>();
    }

    /**
     * Whole seconds since a millisecond timestamp, truncated: a time 90,500 ms ago gives 90.
     */
    private int elapsedSeconds(long millis) {
        return (int) ((System.currentTimeMillis() - millis)/1000);
    }

    /**
     * Synchronized with checkExpiry. Clearing request makes the next requestConfig build a new
     * HttpRequest, and an undecodable body counts as a failed load.
     */
    private synchronized void onConfigResponse(Object obj) throws Exception {
        configStale = false;
        request = null;
        String data = AvidDecode.decodeTextForString(obj.toString(), null);
        if (data == null) {
            Logger.log("广告位"+affkey+"：广告配置解密失败："+obj, true);
            onLoadFailed();
            return;
        }
        parseConfig(data);
        if (adConfig == null) {
            onLoadFailed();
        } else {
            Context context = AppContext.getContext();
            if (context != null) {
                List<PlayableAdModel> models = adConfig.ads;
                if (models.size() > 0) {
                    Logger.log("广告位"+affkey+"：广告配置请求成功....", true);
                    PlayableAdModel ad = models.get(0);
                    // A first ad with an empty name means the server has no ad, which ends the
                    // load quietly without a failure event.
                    if (TextUtils.isEmpty(ad.name)) {
                        Logger.log("广告位"+affkey+"：暂无广告!", true);
                        resetLoading();
                    } else {
                        // The decoded config is cached only when the advertised package is not
                        // installed, so requestAd can reuse it later without a request.
                        if (!PackageUtils.isInstalled(ad.packageName, context)) {
                            FileUtil.writeFile(ConfigParser.getConfigContent(data), SdkConfig.getConfigPath(context, affkey) +
                                        ".json");
                            Logger.log("广告位"+affkey+"：开始下载"+ad.name+"的资源...", true);
                                BeldedorAnalysis.init(context, String.valueOf(adConfig.analysisAppId), String.valueOf(adConfig.analysisChannel));
                                // Posting instead of calling lets this method return first; the
                                // download still runs on the transaction thread.
                                transactionHandler.obtainMessage(TransactionHandler.MSG_DOWNLOAD_RESOURCES, adConfig).sendToTarget();
                        } else {
                            // An already installed app still gets its fill reported, but nothing
                            // is downloaded or shown.
                            if (pendingShow) {
                                showAd();
                            }
                            Logger.log("广告位"+affkey+"：已安装该应用，不弹出相应广告!", true);
                            resetLoading();
                        }
                    }
                } else {
                    Logger.log("广告位"+affkey+"：暂无广告!", true);
                    resetLoading();
                }
            }
        }
    }

    /**
     * down.name holds the resourceId set in downloadResource, so the ready mark is keyed by
     * resource; unused files are pruned before the model is handed on.
     */
    private void onDownloadComplete(ResQuest down) {
        PlayableAdManager.getInstance().markReady(down.name);
        PlayableAdManager.getInstance().clearUnusedFiles(AppContext.getContext());
        onResourceReady();
    }

    /**
     * Clears the busy flag first, otherwise requestAd would reject the reload triggered by
     * checkExpiry.
     */
    private void retryLoad() throws Exception {
        loading = false;
        load();
    }

    /**
     * Order of checks: an active load is refused, a stale config forces the network, otherwise the
     * cached file is tried and deleted when corrupt or expired.
     */
    private void requestAd() throws Exception {
        if (loading) {
            Logger.log("广告位"+affkey+"：正在加载广告,无法再次发起请求",true);
        } else {
            loading = true;
            if (configStale) {
                requestConfig();
            } else {
                Context context = AppContext.getContext();
                if (context != null) {
                    String cachePath = SdkConfig.getConfigPath(context, affkey +".json");
                    String response = FileUtil.readFile(cachePath);
                    if (TextUtils.isEmpty(response)) {
                        Logger.log("广告位"+affkey+"：无缓存配置...", true);
                        requestConfig();
                    } else {
                        parseConfig(response);
                        if (adConfig==null) {
                            Logger.log("广告位"+affkey+"：缓存配置损坏，重新下载...", true);
                            File configFile = new File(cachePath);
                            if (configFile.exists()) {
                                configFile.delete();
                            }
                            requestConfig();
                        } else {
                            BeldedorAnalysis.init(context, String.valueOf(adConfig.analysisAppId), String.valueOf(adConfig.analysisChannel));
                            // Example: expireSeconds 300 and fetchTime 120 s ago gives 120 <= 300,
                            // so the cache is reused if the package is absent; at 301 s the file
                            // is deleted and refetched.
                            int elapse = elapsedSeconds(adConfig.fetchTime);
                            PlayableAdModel ad_0 = adConfig.ads.get(0);
                            if (elapse<=ad_0.expireSeconds && !PackageUtils.isInstalled(ad_0.packageName, context)) {
                                Logger.log("广告位"+affkey+"：使用缓存配置...", true);
                                transactionHandler.obtainMessage(TransactionHandler.MSG_DOWNLOAD_RESOURCES, adConfig).sendToTarget();
                            } else {
                                Logger.log("广告位"+affkey+"：配置已经失效...", true);
                                File configFile = new File(cachePath);
                                if (configFile.exists()) {
                                    configFile.delete();
                                }
                                requestConfig();
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Absent key becomes 1, 1 becomes 2.
     */
    private void incrementCount(String key) {
        Integer oldValue = cacheCounts.get(key);
        Integer countBy;
        if (oldValue!=null) {
            countBy = oldValue + 1;
        } else {
            countBy = 1;
        }
        cacheCounts.put(key, countBy);
    }

    @SuppressWarnings("unchecked")
    private void requestConfig() throws Exception {
        Context context = AppContext.getContext();
        if (context != null) {
            pendingShow = true;
            StatsReporter.reportRequest(context, affkey, adType, cpApId);
            Logger.log("广告位"+affkey+"：开始请求广告配置", true);
            loading = true;
            String url = PlayableAdManager.getInstance().isEnvEnabled(userId)
                    ? "http://playable-api-global.example" : "http://playable-api-cn.example";
            Uri.Builder builder = Uri.parse(url).buildUpon();
            builder.appendEncodedPath("video_ads");
            String baseURL = new StringBuilder().append(builder.toString())
                                           .append("?__pkg=")
                                           .append(context.getPackageName())
                                           .append("&__sdk_ver=")
                                           .append(SdkConfig.VERSION)
                                           .toString();
            if (request==null) {
                request = new HttpRequest(baseURL);
            }
            if (!request.isRunning()) {
                HashMap<String, String> postParams = RequestParams.build(context, affkey);
                String encryptedQuery = AvidDecode.encodeTextForString(new UrlQuery().addParams((Map) postParams).toString(), null);
                request.setBody(encryptedQuery);
                request.setSuccessListener(resultListener);
                request.setFailListener(failListener);
                request.startRequest();
                // Cleanup stays paused until one of the request callbacks resumes it.
                PlayableAdManager.getInstance().pauseCleanup();
            }
        }
    }

    /**
     * Derives each ad's final directory from its resourceId and a temp download directory beneath
     * the temp resource path. Because parseConfig rejects resourceIds containing separators or dot
     * names, both paths stay inside the resource directory.
     */
    private void prepareConfigPaths() {
        List<PlayableAdModel> models = adConfig.ads;
        if (models!=null && models.size()>0)
            for (int i = 0; i < models.size(); i++) {
                PlayableAdModel ad = models.get(i);
                Context context = AppContext.getContext();
                if (context!=null) {
                    ad.resourceDir = SdkConfig.getResourcePath(context, ad.resourceId);
                    ad.downloadDir = SdkConfig.getResourcePath(context, "temp") +
                            File.separator +
                            ad.resourceId;
                }
            }
    }

    /**
     * Clears pendingShow before reporting so repeated calls report the fill only once.
     */
    private void showAd() {
        pendingShow = false;
        Context context = AppContext.getContext();
        if (context!=null && adConfig!=null && adConfig.ads!=null && adConfig.ads.size()>0) {
            PlayableAdModel model = adConfig.ads.get(0);
            if (model!=null) {
                BeldedorAnalysis.init(context, String.valueOf(adConfig.analysisAppId), String.valueOf(adConfig.analysisChannel));
                StatsReporter.reportFill(context, model, cpApId);
            }
        }
    }

    private void resetLoading() {
        loading = false;
    }

    /**
     * Counts one use before deciding, so a skipped download still holds a use. The download is
     * skipped when the resource directory exists and either the manager marks it ready or no temp
     * directory is left.
     */
    private void downloadResource() throws Exception {
        Context context = AppContext.getContext();
        if (context != null) {
            PlayableAdModel ad = adConfig.ads.get(0);
            PlayableAdManager.getInstance().increaseUseCount(ad.resourceId);
            incrementCount(ad.resourceId);
            File fileUnzip = new File(ad.downloadDir);
            File fileLocal = new File(ad.resourceDir);
            if ((PlayableAdManager.getInstance().isReady(ad.resourceId) || !fileUnzip.exists())&&fileLocal.exists()) {
                    Logger.log("广告位"+affkey+"："+ad.name+"的资源已经下载", true);
                    onResourceReady();
                    if (pendingShow) {
                        showAd();
                    }
            } else {
                if (!fileUnzip.exists()) {
                    fileUnzip.mkdirs();
                }
                String name = ad.name;
                String suffix = "";
                // A name without a dot gets ".gip": "game" is saved as game.gip, while "game.zip"
                // keeps its name.
                if (!name.contains(".")) {
                    suffix = ".gip";
                }
                ResQuest down = new ResQuest();
                down.name = ad.resourceId;
                down.savepath = fileUnzip + File.separator + name + suffix;
                // A non-numeric fileSize throws here, and the handler turns that into
                // onLoadFailed.
                down.fileSize = Integer.parseInt(ad.fileSize);
                down.url = ad.url;
                PlayableAdManager.getInstance().downloadChargedResources(down, userId, downloadListener);
            }
        }
    }

    /**
     * Stamps loadTime, so expiry is measured from readiness rather than fetch, then hands the
     * model to the UI thread. removeMessages keeps at most one expiry check queued.
     */
    private void onResourceReady() {
        Context context = AppContext.getContext();
        if (context != null) {
            if (adConfig != null && adConfig.ads != null && adConfig.ads.size() > 0) {
                Logger.log("createSceneStuff() 广告位"+affkey+"：广告准备成功!", true);
                PlayableAdModel ad_0 = adConfig.ads.get(0);
                ad_0.loadTime = System.currentTimeMillis();
                uiHandler.obtainMessage(PlayableAdLoader.MSG_MODEL_READY, ad_0).sendToTarget();
                resetLoading();
            } else {
                onLoadFailed();
            }
            transactionHandler.removeMessages(TransactionHandler.MSG_CHECK_EXPIRY);
            transactionHandler.obtainMessage(TransactionHandler.MSG_CHECK_EXPIRY).sendToTarget();
        }
    }

    /**
     * Counts are subtracted before the map is cleared. Releasing the handler's reference makes
     * later messages no-ops, and quit ends the thread.
     */
    private void shutdown() throws Exception {
        PlayableAdManager.getInstance().subtractUseCounts(cacheCounts);
        transactionHandler.release();
        if (failListener !=null) {
            failListener.release();
            failListener = null;
        }
        if (resultListener != null) {
            resultListener.release();
            resultListener = null;
        }
        cacheCounts.clear();
        transactionThread.quit();
        request = null;
    }

    /**
     * Rejects the whole config when any ad's resourceId or name looks like a path, then applies
     * slot info, the debug log level (logLevel 2) and the directories.
     */
    private void parseConfig(String jsonStr){
        adConfig = ConfigParser.parseMetaData(jsonStr);
        if (adConfig!=null && !hasPlainFileNames(adConfig)) {
            adConfig = null;
        }
        if (adConfig!=null) {
            adConfig.setAdInfo(affkey, userId, adType, cpApId);
            Logger.setDebug(adConfig.logLevel==2);
            prepareConfigPaths();
        }
    }

    private static boolean hasPlainFileNames(MetaDataModel config) {
        if (config.ads != null) {
            for (PlayableAdModel ad : config.ads) {
                if (ad != null && (!isPlainFileName(ad.resourceId) || !isPlainFileName(ad.name))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Null counts as plain: "a.zip" passes, while "../x", "a\b", "." and ".." fail.
     */
    private static boolean isPlainFileName(String name) {
        return name == null || (name.indexOf('/') < 0 && name.indexOf('\\') < 0
                && name.indexOf(File.separatorChar) < 0 && !name.equals(".") && !name.equals(".."));
    }

    /**
     * Uses a strict comparison: with expireSeconds 300, an ad loaded 301 s ago drops its use count
     * and posts MSG_RESELECT_AD, which reloads through retryLoad.
     */
    private synchronized void checkExpiry() throws Exception {
        if (adConfig==null || adConfig.ads==null || adConfig.ads.size()==0) {
            return;
        }
        PlayableAdModel ad_0 = adConfig.ads.get(0);
        Context context = AppContext.getContext();
        if (context != null && elapsedSeconds(ad_0.loadTime) > ad_0.expireSeconds) {
            Logger.print("广告位"+affkey+"：" + ad_0.name + "资源已失效 ");
            PlayableAdManager.getInstance().decreaseUseCount(ad_0.resourceId);
            decrementCount(ad_0.resourceId);
            transactionHandler.obtainMessage(TransactionHandler.MSG_RESELECT_AD).sendToTarget();
        }
    }

    /**
     * Builds a model carrying only adType for the error report, and drops request so the next
     * attempt builds a new one.
     */
    private void showFallback(String advertiser) {
        PlayableAdModel fallback = new PlayableAdModel();
        fallback.adType = adType;
        Context context = AppContext.getContext();
        if (context!=null) {
            StatsReporter.reportError(context, fallback, advertiser, cpApId);
        }
        onLoadFailed();
        request = null;
    }

    /**
     * Gives back the use taken by downloadResource for the current first ad, in the manager and
     * locally.
     */
    private void releaseCurrentAd() {
        if (adConfig!=null && adConfig.ads!=null && adConfig.ads.size()>0) {
            PlayableAdModel ad = adConfig.ads.get(0);
            String pid = ad.resourceId;
            PlayableAdManager.getInstance().decreaseUseCount(pid);
            decrementCount(pid);
        }
    }

    /**
     * Only existing keys are lowered, so a missing key stays missing and 1 becomes 0 but remains
     * in the map.
     */
    private void decrementCount(String key) {
        if(!TextUtils.isEmpty(key)) {
            Integer oldValue = cacheCounts.get(key);
            if (oldValue !=null) {
                cacheCounts.put(key, oldValue - 1);
            }
        }
    }

    /**
     * Marks the config stale so the next load bypasses the cache, releases the current ad's use
     * and tells the loader through MSG_LOAD_FAILED.
     */
    private void onLoadFailed() {
        configStale = true;
        releaseCurrentAd();
        resetLoading();
        Logger.log("广告位"+affkey+"：广告准备失败!", true);
        uiHandler.obtainMessage(PlayableAdLoader.MSG_LOAD_FAILED).sendToTarget();
    }

    /**
     * Answers only for the matching id and with a loaded config; otherwise it returns false,
     * meaning not expired.
     */
    public boolean isExpired(String adId) {
        if (!TextUtils.equals(adId, this.userId)) {
            return false;
        }
        if (adConfig==null || adConfig.ads==null || adConfig.ads.size()==0) {
            return false;
        }
        PlayableAdModel ad = adConfig.ads.get(0);
        Context context = AppContext.getContext();
        return context != null && elapsedSeconds(ad.loadTime) > ad.expireSeconds;
    }

    /**
     * Marks the current resource as consumed and requests the next Ad config.
     */
    void preloadNext() {
        // Only the local count is lowered here; the pending expiry check is cancelled and
        // MSG_PRELOAD goes straight to requestConfig, skipping the cache.
        if (adConfig!=null && adConfig.ads!=null && adConfig.ads.size()>0) {
            decrementCount(adConfig.ads.get(0).resourceId);
        }
        transactionHandler.removeMessages(TransactionHandler.MSG_CHECK_EXPIRY);
        Logger.print("广告位"+affkey+"：开始预加载下一个广告...");
        resetLoading();
        transactionHandler.obtainMessage(TransactionHandler.MSG_PRELOAD).sendToTarget();
    }

    /**
     * An empty affkey does nothing, so no success or failure message follows.
     */
    void load() {
        if (!TextUtils.isEmpty(affkey)) {
            transactionHandler.obtainMessage(TransactionHandler.MSG_REQUEST_AD_CONFIG).sendToTarget();
        }
    }

    /**
     * Also updates the current config; parseConfig applies the stored value to later configs.
     */
    void setCpApId(String cpApId) {
        this.cpApId = cpApId;
        if (adConfig != null) {
            adConfig.setAdInfo(affkey, userId, adType, cpApId);
        }
    }

    /**
     * Shutdown runs on the transaction thread after messages already queued ahead of it.
     */
    void stop() {
        transactionHandler.obtainMessage(TransactionHandler.MSG_DESTROY).sendToTarget();
    }
}
