/*
 * Robolectric tests for PlayableRecommendedAdLoader and its RecommendEngine against a local
 * AdServer with RecommendedAdRoutes installed. A new loader starts the engine fetching the ad
 * list, each ad's config and its game files into the SdkConfig paths; onLoadResult then reports
 * loaded or failed to the PlayableAdListener, whose calls are queued in events. Helpers wait by
 * pumping the main looper, replace routes with encoded JSON, toggle the active network and read
 * private engine fields by reflection. Tests cover ad-type matching, play limits, configs waiting
 * for the network, offline timeouts, listener removal, downloads ending after stop, and deleting
 * files of ads a new list drops.
 */
package com.beldedor.playablead.business.recommend;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;

import com.beldedor.ads.tool.down.DownQueue;
import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.SdkConfig;
import com.beldedor.playablead.connectivity.ConnectivityMonitor;
import com.sm.avid.decode.AvidDecode;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;
import standin.adserver.RecommendedAdRoutes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayableRecommendedAdLoaderTest {

    private static final String AFFKEY = "rec_slot";

    private static final String USER = "player1";

    /**
     * Each entry is adId:game as cached() splits it; these are the ads the default routes lead the
     * engine to cache, as the first test checks.
     */
    private static final String[] ALL = {"ad_fruit:fruit_slice", "ad_tower:tower_stack", "ad_puzzle:color_puzzle"};

    /**
     * Load callbacks in arrival order; the blocking queue lets next() poll them from the test
     * thread.
     */
    private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    /**
     * Every loader built here is stopped in tearDown so its engine thread ends; tests that stop a
     * loader themselves remove it first.
     */
    private final List<PlayableRecommendedAdLoader> loaders = new ArrayList<>();

    private Context app;

    private AdServer server;

    private NetworkInfo network;

    @Before
    public void setUp() throws Exception {
        // Clearing the static instance fields gives each test fresh singletons.
        for (Class<?> c : new Class<?>[] {PlayableAdManager.class, ConnectivityMonitor.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        app = RuntimeEnvironment.getApplication();
        server = AdServer.start();
        RecommendedAdRoutes.install(server);
        PlayableAdManager.getInstance().init(app);
        PlayableAdManager.getInstance().setAdListener(USER, new PlayableAdListener() {
            public void onAdLoaded() { events.add("loaded"); }
            public void onAdLoadFailed() { events.add("failed"); }
            public void onAdDisplayed() { }
            public void onAdClicked() { }
            public void onAdClosed() { }
        });
    }

    @After
    public void tearDown() {
        for (PlayableRecommendedAdLoader loader : loaders) {
            loader.stop();
        }
        server.stop();
    }

    /**
     * Asks at once, while the engine may still be fetching, so the result depends on what is ready
     * by then.
     */
    private PlayableRecommendedAdLoader load(int adType) {
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader(AFFKEY, USER, PlayableSdkBase.RECOMMEND_RD);
        loaders.add(loader);
        loader.onLoadResult(USER, adType, true);
        return loader;
    }

    /** A loader whose engine has cached the given ads (id:game) before it is asked to load. */
    private PlayableRecommendedAdLoader loadCached(int adType, String... ads) throws InterruptedException {
        // Builds the loader, waits until its engine has cached the given ads, and only then asks
        // for a load.
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader(AFFKEY, USER, PlayableSdkBase.RECOMMEND_RD);
        loaders.add(loader);
        assertTrue(waitFor(() -> cached(ads)));
        loader.onLoadResult(USER, adType, true);
        return loader;
    }

    /** Runs the main looper until the condition holds (20 s at most). */
    private boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 passes of 20 ms, about 20 s; the condition is checked before each pass and
        // once more at the end for the return value.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /** The next load callback. */
    private String next() throws InterruptedException {
        waitFor(() -> !events.isEmpty());
        // Returns none when nothing arrived in time, so assertEquals fails showing that value.
        return events.isEmpty() ? "none" : events.poll();
    }

    /** True once the config of each ad (id:game) and its game are cached. */
    private boolean cached(String... ads) {
        for (String ad : ads) {
            // idGame[0] is the ad id and idGame[1] the game name.
            String[] idGame = ad.split(":");
            // An ad counts as cached only when both its config file and its game's index.html
            // exist.
            if (!new File(SdkConfig.getAdConfigPath(app, idGame[0] + ".json")).isFile()
                    || !new File(SdkConfig.getResourceDir(app, idGame[1]), "index.html").isFile()) {
                return false;
            }
        }
        return true;
    }

    /** Serves the stand-in's list with only the given ads and the given ttl. */
    private void serveList(int ttl, String... ids) throws Exception {
        // Sets the ttl and keeps only the listed adIds, in the server's order; an adId not in the
        // default list is ignored.
        JSONObject list = RecommendedAdRoutes.list().put("ttl", ttl);
        JSONArray ads = list.getJSONArray("ads");
        JSONArray kept = new JSONArray();
        for (int i = 0; i < ads.length(); i++) {
            if (Arrays.asList(ids).contains(ads.getJSONObject(i).getString("adId"))) {
                kept.put(ads.getJSONObject(i));
            }
        }
        serve("hutui_ads", list.put("ads", kept).toString());
    }

    /**
     * Two reflective steps: the loader's engine field, then the named field of that
     * RecommendEngine; a wrong name throws NoSuchFieldException.
     */
    private static Object engineField(PlayableRecommendedAdLoader loader, String name) throws ReflectiveOperationException {
        Field engine = PlayableRecommendedAdLoader.class.getDeclaredField("engine");
        engine.setAccessible(true);
        Field field = RecommendEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(engine.get(loader));
    }

    private void serve(String path, String json) {
        // Every served JSON is encoded with AvidDecode.encodeTextForString under the
        // ads-api.global.example host.
        server.route("ads-api.global.example/" + path, r -> AvidDecode.encodeTextForString(json, null).getBytes(StandardCharsets.UTF_8));
    }

    private void setOnline(boolean online) {
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // The network Robolectric starts with is kept the first time, so going online again
        // restores that same NetworkInfo.
        if (network == null) {
            network = cm.getActiveNetworkInfo();
        }
        shadowOf(cm).setActiveNetworkInfo(online ? network : null);
    }

    private String game(PlayableRecommendedAdLoader loader) {
        return (String) loader.getExtras(USER).get("game");
    }

    @Test
    public void fetchesCachesAndPicksAReadyAdOfTheRequestedType() throws Exception {
        PlayableRecommendedAdLoader loader = load(PlayableSdkBase.RECOMMEND_RD);
        assertEquals("loaded", next());
        assertTrue(loader.isReady(USER));
        String game = game(loader);
        // Only fruit_slice or color_puzzle are valid picks for RECOMMEND_RD here; tower_stack must
        // not be chosen.
        assertTrue(game, game.equals("fruit_slice") || game.equals("color_puzzle"));
        assertTrue(waitFor(() -> cached(ALL)));
        // The loader's own config is stored under AFFKEY.json.
        assertTrue(new File(SdkConfig.getConfigPath(app, AFFKEY + ".json")).isFile());
    }

    @Test
    public void failsWhenNoAdIsReady() throws Exception {
        // With the server stopped before the loader exists, nothing can be fetched and the load
        // must fail.
        server.stop();
        load(PlayableSdkBase.RECOMMEND_RD);
        assertEquals("failed", next());
    }

    @Test
    public void anotherUsersLoadFails() throws Exception {
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader(AFFKEY, USER, PlayableSdkBase.RECOMMEND_RD);
        loaders.add(loader);
        assertTrue(waitFor(() -> cached(ALL)));
        // A load for another user fails even though every ad is cached.
        loader.onLoadResult("stranger", PlayableSdkBase.RECOMMEND_IL, true);
        assertEquals("failed", next());
    }

    @Test
    public void failsWhenNoAdMatchesTheType() throws Exception {
        // Only ad_fruit is listed, and it offers nothing of type RECOMMEND_IL.
        serveList(3600, "ad_fruit");
        loadCached(PlayableSdkBase.RECOMMEND_IL, "ad_fruit:fruit_slice");
        assertEquals("failed", next());
    }

    @Test
    public void anAdServingEveryTypeWithoutAModelOfTheRequestedTypeIsNotServed() throws Exception {
        serveList(3600, "ad_puzzle");
        // The game config lists a single model with adType 1; the IL load must fail even though
        // ad_puzzle's list entry would serve any type.
        serve("video_ads", "{\"code\": 200, \"ads\": [{\"name\": \"color_puzzle\", \"resourceId\": \"color_puzzle\", \"adType\": 1}]}");
        loadCached(PlayableSdkBase.RECOMMEND_IL, "ad_puzzle:color_puzzle");
        assertEquals("failed", next());
    }

    @Test
    public void anAdWhoseGameConfigHoldsNoModelFailsTheLoad() throws Exception {
        serveList(3600, "ad_fruit");
        // An empty ads array leaves the game with no model, so the cached ad cannot be served.
        serve("video_ads", "{\"code\": 200, \"ads\": []}");
        loadCached(PlayableSdkBase.RECOMMEND_RD, "ad_fruit:fruit_slice");
        assertEquals("failed", next());
    }

    @Test
    public void anAdPlayedItsMaximumTimesIsNoLongerPicked() throws Exception {
        serveList(3600, "ad_tower");
        PlayableRecommendedAdLoader loader = loadCached(PlayableSdkBase.RECOMMEND_IL, "ad_tower:tower_stack");
        assertEquals("loaded", next());
        // After one play is closed, the next load of the same type fails.
        loader.onAdClosed(USER, PlayableSdkBase.RECOMMEND_IL);
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_IL, true);
        assertEquals("failed", next());
        loaders.remove(loader);
        loader.stop();
        // A new loader fails too, so the play count outlives the loader that played it.
        load(PlayableSdkBase.RECOMMEND_IL);
        assertEquals("failed", next());
    }

    @Test
    public void aConfigWaitingForTheNetworkIsNotRequestedAgainByLaterLoads() throws Exception {
        JSONObject list = RecommendedAdRoutes.list();
        // Renaming the second ad gives an id with no cached config, so its config has to come over
        // the network, which is off.
        list.getJSONArray("ads").getJSONObject(1).put("adId", "ad_retired");
        serve("hutui_ads", list.toString());
        setOnline(false);
        PlayableRecommendedAdLoader loader = loadCached(PlayableSdkBase.RECOMMEND_RD, "ad_fruit:fruit_slice");
        assertEquals("loaded", next());
        List<?> retryConfigAds = (List<?>) engineField(loader, "retryConfigAds");
        assertTrue(waitFor(() -> !retryConfigAds.isEmpty())); // the retired ad's config waits for the network
        // A second load while that config is still waiting must still load ad_fruit.
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_RD, true);
        assertEquals("loaded", next());
        // The waiting config was requested once only; the later load did not request it again.
        assertEquals(1, server.received().stream().filter(r -> r.query.endsWith("__ad_id=ad_retired")).count());
    }

    @Test
    public void offlineLoadsFailAfterTheNetworkCheckAndResumeOnReconnect() throws Exception {
        server.stop();
        setOnline(false);
        PlayableRecommendedAdLoader loader = load(PlayableSdkBase.RECOMMEND_RD);
        // Offline, the engine registers with ConnectivityMonitor.
        assertTrue(waitFor(() -> ConnectivityMonitor.getInstance().isBinded()));
        Handler engineHandler = (Handler) engineField(loader, "engineHandler");
        List<?> waitingLoaders = (List<?>) engineField(loader, "waitingLoaders");
        assertTrue(waitFor(() -> !waitingLoaders.isEmpty() && engineHandler.hasMessages(13))); // the network check
        // idle() runs only tasks already due, so no result yet; idleFor moves the clock on 10 s so
        // the delayed network check fails the waiting load.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(events.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("failed", next());

        // A second load waits again; the server is restarted with its routes and the network comes
        // back before the broadcast resumes it.
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_RD, true);
        assertTrue(waitFor(() -> !waitingLoaders.isEmpty()));
        server = AdServer.start();
        RecommendedAdRoutes.install(server);
        setOnline(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertEquals("loaded", next());
        assertTrue(waitFor(() -> cached(ALL)));
    }

    @Test
    public void aStoppedEngineLeavesTheConnectivityMonitor() throws Exception {
        ConnectivityMonitor monitor = ConnectivityMonitor.getInstance();
        monitor.removeListener((connected, wifi) -> { }); // before any listener was added
        Field field = ConnectivityMonitor.class.getDeclaredField("listeners");
        field.setAccessible(true);
        // Reads the monitor's private listeners list; null or empty counts as not registered.
        BooleanSupplier registered = () -> {
            try {
                List<?> listeners = (List<?>) field.get(monitor);
                return listeners != null && !listeners.isEmpty();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        };
        server.stop();
        setOnline(false);
        PlayableRecommendedAdLoader loader = load(PlayableSdkBase.RECOMMEND_RD);
        assertTrue(waitFor(registered));
        loaders.remove(loader);
        loader.stop();
        // Stopping the loader must remove the engine's listener from the monitor.
        assertTrue(waitFor(() -> !registered.getAsBoolean()));
    }

    @Test
    public void aDownloadThatEndsAfterStopIsDropped() throws Exception {
        CountDownLatch requested = new CountDownLatch(1);
        CountDownLatch release = new CountDownLatch(1);
        // Every game download under recommend-res.example blocks here until release; requested
        // shows the first one has started.
        server.route("recommend-res.example/", r -> {
            requested.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            return null;
        });
        // Not added to loaders, since this test stops the loader itself.
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader(AFFKEY, USER, PlayableSdkBase.RECOMMEND_RD);
        assertTrue(requested.await(20, TimeUnit.SECONDS));
        Thread worker = (Thread) engineField(loader, "workerThread");
        DownQueue queue = (DownQueue) engineField(loader, "downQueue");
        loader.stop();
        // The engine's worker thread must end on stop while the download is still blocked.
        assertTrue(waitFor(() -> !worker.isAlive()));
        release.countDown();
        // Released after stop, the download ends and the queue stops downloading with no loader
        // left to use the result.
        assertTrue(waitFor(() -> !queue.isDowning()));
        // Keeps the loader strongly reachable until here.
        Reference.reachabilityFence(loader);
    }

    @Test
    public void aNewListDeletesWhatNoListedAdUsesAndStopEndsTheEngine() throws Exception {
        // ttl is 0 here, and the test sleeps a second before loading, so the engine picks up the
        // shorter list that follows.
        serveList(0, "ad_fruit", "ad_tower", "ad_puzzle");
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader(AFFKEY, USER, PlayableSdkBase.RECOMMEND_RD);
        assertTrue(waitFor(() -> cached(ALL)));
        serveList(0, "ad_fruit");
        Thread.sleep(1000);
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_RD, true);
        assertEquals("loaded", next());
        assertTrue(cached("ad_fruit:fruit_slice"));
        // Files of the unlisted ads go: the tower_stack game directory and the ad_puzzle config.
        assertFalse(new File(SdkConfig.getResourceDir(app, "tower_stack")).exists());
        assertFalse(new File(SdkConfig.getAdConfigPath(app, "ad_puzzle.json")).exists());

        // stop must end the engine's worker thread.
        Thread worker = (Thread) engineField(loader, "workerThread");
        loader.stop();
        assertTrue(waitFor(() -> !worker.isAlive()));
        Reference.reachabilityFence(loader); // the engine's handler holds the engine weakly: keep it until it stopped
    }
}
