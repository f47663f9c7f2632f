/*
 * Robolectric tests that drive PlayableAdLoader against a local AdServer with the PlayableAdRoutes
 * routes installed, recording every reward-listener callback by name in calls. Each test resets
 * the PlayableAdManager singleton, inits it and registers a Recorder for USER. load() then asks
 * the loader for a reward ad and pumps the main looper with await until a new callback arrives.
 * The tests cover the server-then-cache path, bad configs, failed or wrong-size downloads, user
 * and ad-type checks, the server environment switch, expiry and file cleanup, preloading on close,
 * and how events reach listeners and the analytics log.
 */
package com.beldedor.playablead;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.business.loader.PlayableAdLoader;
import com.beldedor.playablead.scene.models.PlayableAdModel;
import com.sm.avid.decode.AvidDecode;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.adserver.AdServer;
import standin.adserver.PlayableAdRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayableAdLoaderTest {

    static final String USER = "player-1";
    static final String AFFKEY = "aff-1";
    /**
     * Host plus path with no scheme, the form that requests() and server.route match against.
     */
    static final String CONFIG = "playable-api-global.example/video_ads";
    static final String RESOURCE = "playable-res.example/space_run.gip";

    Application app;
    AdServer server;
    /**
     * A CopyOnWriteArrayList, so the test can read it while callbacks are being added, and
     * asserting against a List.of compares contents in order.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Built lazily by load() and stopped in tearDown; tests that build their own loader assign it
     * here so it is stopped too.
     */
    PlayableAdLoader loader;

    /** Records the callbacks of a reward listener as their names. */
    class Recorder implements PlayableRewardListener {
        public void onAdLoaded() { calls.add("loaded"); }
        public void onAdLoadFailed() { calls.add("loadFailed"); }
        public void onAdDisplayed() { calls.add("displayed"); }
        public void onAdClicked() { calls.add("clicked"); }
        public void onAdClosed() { calls.add("closed"); }
        public void onAdReward() { calls.add("reward"); }
        public void onAdNoReward(String reason) { calls.add("noReward:" + reason); }
    }

    /**
     * Clears a static field named instance by reflection, so the next getInstance builds a fresh
     * singleton; throws NoSuchFieldException for a class without that field.
     */
    static void reset(Class<?> c) throws Exception {
        Field f = c.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    static boolean await(Callable<Boolean> condition) throws Exception {
        // 500 passes with a 20 ms sleep give about 10 s; each pass first runs the main looper's
        // queued tasks, since Robolectric's looper does not run posted work by itself, and a
        // timeout returns false so assertTrue fails.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        // Reset comes before init, so listeners and settings of an earlier test do not carry over.
        reset(PlayableAdManager.class);
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        PlayableAdRoutes.install(server);
        PlayableAdManager.getInstance().init(app);
        // Only USER's callbacks reach calls; callbacks for any other user go elsewhere.
        PlayableAdManager.getInstance().setAdListener(USER, new Recorder());
    }

    @After
    public void tearDown() {
        if (loader != null) {
            loader.stop();
        }
        server.stop();
    }

    /**
     * Counts received requests whose host plus path starts with prefix; for example host
     * playable-api-global.example with path /video_ads matches CONFIG.
     */
    int requests(String prefix) {
        int n = 0;
        for (AdServer.Request r : server.received()) {
            n += (r.host + r.path).startsWith(prefix) ? 1 : 0;
        }
        return n;
    }

    String load() throws Exception {
        // The size before the load marks where this load's callback will land; with two callbacks
        // already recorded, calls.get(2) is returned.
        int before = calls.size();
        // One loader is reused across load() calls, so a repeat load exercises that loader's own
        // cached state.
        if (loader == null) {
            loader = new PlayableAdLoader(AFFKEY, USER, PlayableSdkBase.REWARD_AD);
        }
        loader.onLoadResult(USER, PlayableSdkBase.REWARD_AD, true);
        assertTrue(await(() -> calls.size() > before));
        return calls.get(before);
    }

    /**
     * Counts regular files recursively and not directories, so empty leftover directories still
     * give 0; a missing directory makes listFiles return null and counts 0.
     */
    int resourceFiles(File dir) {
        int n = 0;
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            n += files[i].isDirectory() ? resourceFiles(files[i]) : 1;
        }
        return n;
    }

    void serveConfig(JSONObject config) {
        // Replaces the CONFIG route so every later config request gets this JSON, encoded by
        // AvidDecode.encodeTextForString and sent as UTF-8.
        server.route(CONFIG, r -> AvidDecode.encodeTextForString(config.toString(), null).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void loadsFromServerThenFromCache() throws Exception {
        // The first load goes to the server: one config request, the resource unpacked under
        // space_run_v1 with its index.html, and extras taken from the config.
        assertEquals("loaded", load());
        assertTrue(loader.isReady(USER));
        assertEquals("coins", loader.getExtras(USER).get("reward"));
        assertTrue(new File(SdkConfig.getResourcePath(app, "space_run_v1"), "index.html").isFile());
        assertEquals(1, requests(CONFIG));
        // The config request carries a non-empty body.
        assertTrue(server.received().get(0).bodyText().length() > 0);

        // a ready, unexpired ad is reported at once
        loader.onLoadResult(USER, PlayableSdkBase.REWARD_AD, true);
        // A ready ad is reported synchronously, so the second loaded is present without any await.
        assertEquals(List.of("loaded", "loaded"), calls);

        // A fresh loader with the same affkey and user loads from what is already cached: the
        // config and resource request counts both stay at 1.
        PlayableAdLoader second = new PlayableAdLoader(AFFKEY, USER, PlayableSdkBase.REWARD_AD);
        second.onLoadResult(USER, PlayableSdkBase.REWARD_AD, true);
        assertTrue(await(() -> calls.size() == 3));
        assertEquals("loaded", calls.get(2));
        assertEquals(1, requests(CONFIG));
        assertEquals(1, requests(RESOURCE));
        second.stop();
    }

    @Test
    public void badConfigFails() throws Exception {
        // A plain HTML body that is not an encoded config must end in loadFailed.
        server.route(CONFIG, r -> "<html>busy</html>".getBytes(StandardCharsets.UTF_8));
        assertEquals("loadFailed", load());
        assertFalse(loader.isReady(USER));
    }

    @Test
    public void failedDownloadFailsAndLeavesNoFiles() throws Exception {
        // With the resource route returning null the load must fail, and nothing may stay under
        // the resource root.
        server.route(RESOURCE, r -> null);
        assertEquals("loadFailed", load());
        assertEquals(0, resourceFiles(new File(SdkConfig.getResourcePath(app))));
    }

    @Test
    public void aLoadAfterAnotherAdsFailedDownloadIsLoaded() throws Exception {
        server.route(RESOURCE, r -> null);
        assertEquals("loadFailed", load());
        // After the failed download of space_run_v1, a config naming another resourceId and URL
        // must load, so one failed resource does not block later loads.
        JSONObject other = PlayableAdRoutes.config();
        other.getJSONArray("ads").getJSONObject(0).put("resourceId", "space_run_v2").put("url", "http://playable-res.example/v2.gip");
        serveConfig(other);
        server.route("playable-res.example/v2.gip", r -> PlayableAdRoutes.resource());
        assertEquals("loaded", load());
    }

    @Test
    public void sizeMismatchFailsAndLeavesNoFiles() throws Exception {
        // The body is one byte longer than the real resource, and the size mismatch must fail the
        // load and remove what was written.
        server.route(RESOURCE, r -> (new String(PlayableAdRoutes.resource(), StandardCharsets.UTF_8) + "\n").getBytes(StandardCharsets.UTF_8));
        assertEquals("loadFailed", load());
        assertEquals(0, resourceFiles(new File(SdkConfig.getResourcePath(app))));
    }

    @Test
    public void otherUserOrAdTypeFails() {
        loader = new PlayableAdLoader(AFFKEY, USER, PlayableSdkBase.REWARD_AD);
        // A wrong user and a wrong ad type each fail at once without touching the network: two
        // loadFailed callbacks, zero requests and no await needed.
        loader.onLoadResult("player-2", PlayableSdkBase.REWARD_AD, true);
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_RD, true);
        assertEquals(List.of("loadFailed", "loadFailed"), calls);
        assertEquals(0, server.received().size());
    }

    @Test
    public void envChoosesTheChinaServer() throws Exception {
        // setEnv(USER, false) switches that user's config request from the global host to the cn
        // host.
        PlayableAdManager.getInstance().setEnv(USER, false);
        assertFalse(PlayableAdManager.getInstance().isEnvEnabled(USER));
        assertEquals("loaded", load());
        assertEquals("playable-api-cn.example", server.received().get(0).host);
    }

    @Test
    public void expiresAfterItsSecondsAndCleansUp() throws Exception {
        assertEquals("loaded", load());
        assertFalse(loader.isExpired(USER));
        // Reads the private adModel to age it: loadTime moves back by expireSeconds + 1 seconds,
        // so with expireSeconds 3600 it is 3,601,000 ms earlier, just past expiry.
        Field f = PlayableAdLoader.class.getDeclaredField("adModel");
        f.setAccessible(true);
        PlayableAdModel model = (PlayableAdModel) f.get(loader);
        model.loadTime -= (model.expireSeconds + 1) * 1000L;
        // new String(USER) is a distinct object equal to USER, so this checks that the user is
        // matched by equals rather than by identity.
        assertTrue(loader.isExpired(new String(USER)));
        // a load request for the expired ad loads it again, not reporting the stale one
        loader.onLoadResult(USER, PlayableSdkBase.REWARD_AD, true);
        // The expired ad is not reported synchronously; calls keeps one entry until the reload
        // finishes.
        assertEquals(List.of("loaded"), calls);
        assertTrue(await(() -> calls.size() == 2));
        assertEquals(List.of("loaded", "loaded"), calls);
        assertFalse(loader.isExpired(USER));

        // clearUnusedFiles must delete a resource directory no loader uses (old_ad) and keep the
        // one the live loader holds (space_run_v1).
        File kept = new File(SdkConfig.getResourcePath(app, "space_run_v1"));
        File unused = new File(SdkConfig.getResourcePath(app, "old_ad"));
        assertTrue(unused.mkdirs());
        PlayableAdManager.getInstance().clearUnusedFiles(app);
        assertFalse(unused.exists());
        assertTrue(kept.exists());

        // Once the loader is stopped and dropped, its directory counts as unused; cleanup is
        // called again on each await pass until the directory is gone.
        loader.stop();
        loader = null;
        assertTrue(await(() -> {
            PlayableAdManager.getInstance().clearUnusedFiles(app);
            return !kept.exists();
        }));
    }

    @Test
    public void closingPreloadsTheNextAdWithItsOwnExtras() throws Exception {
        assertEquals("loaded", load());
        // The first config's extras carry amount 50.
        assertEquals(50, loader.getExtras(USER).get("amount"));
        JSONObject next = PlayableAdRoutes.config();
        // The next config has no extras, so a null getExtras shows the preloaded ad does not
        // inherit the previous ad's extras.
        next.getJSONArray("ads").getJSONObject(0).remove("extras");
        serveConfig(next);
        // Closing makes the loader not ready at once and starts a second config request that
        // preloads the next ad.
        loader.onAdClosed(USER, PlayableSdkBase.REWARD_AD);
        assertFalse(loader.isReady(USER));
        assertTrue(await(() -> loader.isReady(USER)));
        assertEquals(2, requests(CONFIG));
        assertNull(loader.getExtras(USER));
    }

    @Test
    public void eventsReachTheListenerAndAnalytics() {
        // A hand-built model; only name and placement are set, and these are what the analytics
        // lines are filtered by.
        PlayableAdModel model = new PlayableAdModel();
        model.name = "space_run";
        model.placement = "level-end";
        PlayableAdManager manager = PlayableAdManager.getInstance();
        final List<String> plain = new CopyOnWriteArrayList<>();
        // player-2 has a plain PlayableAdListener without reward callbacks, so of the five actions
        // only close reaches it.
        manager.setAdListener("player-2", new PlayableAdListener() {
            public void onAdLoaded() { }
            public void onAdLoadFailed() { }
            public void onAdDisplayed() { }
            public void onAdClicked() { }
            public void onAdClosed() { plain.add("closed"); }
        });
        ShadowLog.clear();
        // Each action goes to both users; one bundle carries reason and status for the actions
        // that read them.
        for (String action : new String[] {"close", "reward", "noReward", "played", "clicked"}) {
            Bundle event = new Bundle();
            event.putString("eventAction", "com.beldedor.playablead." + action);
            event.putParcelable("model", model);
            event.putString("reason", "skipped");
            event.putString("status", "store");
            manager.dispatchEvent(app, USER, event);
            manager.dispatchEvent(app, "player-2", event);
        }
        manager.reportAdShow(app, model);
        manager.reportAdStart(app, model);
        manager.reportAdEnd(app, model);
        manager.reportAdPause(app, model);

        // Mapping for USER: close gives closed, reward gives reward, noReward gives noReward with
        // the reason, played gives displayed and clicked gives clicked.
        assertEquals(List.of("closed", "reward", "noReward:skipped", "displayed", "clicked"), calls);
        assertEquals(List.of("closed"), plain);
        StringBuilder events = new StringBuilder();
        // The event name is each log message up to its first space; each dispatch logs once per
        // user, so every event shows twice, played logs played and display, clicked logs click and
        // clickStatus with the status, and the four report calls add show, start, end and pause.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeldedorAnalysis")) {
            if (item.msg.contains("placement=level-end") && item.msg.contains("ad=space_run")) {
                events.append(item.msg, 0, item.msg.indexOf(' ')).append(' ');
            }
        }
        assertEquals("close close reward reward noReward noReward played display played display click clickStatus:store "
                + "click clickStatus:store show start end pause ", events.toString());
    }
}
