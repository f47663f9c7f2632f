/*
 * Runs recommended playable ads under Robolectric, reusing PlayableAdExample's waitFor and
 * printFiles. It resets the PlayableAdManager singleton, installs the recommended-ad routes and
 * registers a plain listener. It loads with RECOMMEND_RD, waits for a callback and for seven
 * server requests, closes the ad, and then loads again with RECOMMEND_IL. Finally it prints each
 * request with its query string and the play counts read back from the cached list
 * config/rec-1.json.
 */
package com.beldedor;

import android.app.Activity;

import com.beldedor.playablead.app.PlayableAdListener;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.recommend.PlayableRecommendedAdLoader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.adserver.AdServer;
import standin.adserver.RecommendedAdRoutes;

/** An app's part: it loads recommended playable ads from the stand-in server, closes one and loads again. */
@RunWith(RobolectricTestRunner.class)
public class RecommendedAdExample {

    static final String USER = "player-1";

    /** Each example is a fresh app process: PlayableAdManager keeps the first context it is given. */
    static void newProcess() throws Exception {
        // Reflection nulls the static "instance" field, so the next getInstance builds a new
        // manager that takes the new activity as its context. If the field is renamed this throws
        // NoSuchFieldException.
        Field f = PlayableAdManager.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    @Test
    public void app() throws Exception {
        newProcess();
        AdServer server = AdServer.start();
        RecommendedAdRoutes.install(server);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Recommended playable ads ==");

        final StringBuilder seen = new StringBuilder();
        PlayableAdManager.getInstance().init(activity);
        PlayableAdManager.getInstance().setAdListener(USER, new PlayableAdListener() {
            void on(String what) { System.out.println("  listener: " + what); seen.append(what).append(' '); }
            public void onAdLoaded() { on("onAdLoaded"); }
            public void onAdLoadFailed() { on("onAdLoadFailed"); }
            public void onAdDisplayed() { on("onAdDisplayed"); }
            public void onAdClicked() { on("onAdClicked"); }
            public void onAdClosed() { on("onAdClosed"); }
        });

        // "rec-1" is also the name of the cached list file read at the end.
        PlayableRecommendedAdLoader loader = new PlayableRecommendedAdLoader("rec-1", USER, PlayableSdkBase.RECOMMEND_RD);
        System.out.println("onLoadResult(\"" + USER + "\", RECOMMEND_RD, true):");
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_RD, true);
        // The first load is given up to about 20 s to report back.
        PlayableAdExample.waitFor(20, () -> seen.length() > 0);
        System.out.println("  isReady: " + loader.isReady(USER) + ", isExpired: " + loader.isExpired(USER) + ", extras: " + loader.getExtras(USER));
        // This second wait lets the requests that follow the first load reach the server, up to
        // seven.
        PlayableAdExample.waitFor(10, () -> server.received().size() >= 7);

        loader.onAdClosed(USER, PlayableSdkBase.RECOMMEND_RD);
        System.out.println("onAdClosed: the play is counted; onLoadResult(\"" + USER + "\", RECOMMEND_IL, true):");
        // The length is recorded before the second load, so the wait below ends on a new callback
        // rather than on the ones already seen.
        int before = seen.length();
        loader.onLoadResult(USER, PlayableSdkBase.RECOMMEND_IL, true);
        PlayableAdExample.waitFor(10, () -> seen.length() > before);
        System.out.println("  isReady: " + loader.isReady(USER) + ", extras: " + loader.getExtras(USER));

        System.out.println("requests the ad server received:");
        for (AdServer.Request r : server.received()) {
            // "?" and the query are appended only when the query is non-empty.
            System.out.println("  " + r.method + " http://" + r.host + r.path + (r.query.isEmpty() ? "" : "?" + r.query));
        }
        File playable = new File(activity.getFilesDir(), "playable");
        System.out.println("the cached list's play counts:");
        // Reads the cached list as UTF-8 and takes its "ads" array; getJSONArray throws
        // JSONException if the key is absent.
        JSONArray ads = new JSONObject(new String(Files.readAllBytes(new File(playable, "config/rec-1.json").toPath()), StandardCharsets.UTF_8)).getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = ads.getJSONObject(i);
            // optInt gives 0 when "playedTimes" is absent, whereas getString and getInt on the
            // other keys throw if theirs is missing.
            System.out.println("  " + ad.getString("adId") + " (type " + ad.getInt("adType") + ", weight " + ad.getInt("weight") + "): played "
                    + ad.optInt("playedTimes") + " of " + ad.getInt("maxPlayTimes") + " times");
        }
        System.out.println("files the ads left under " + activity.getFilesDir().getName() + "/playable:");
        PlayableAdExample.printFiles(playable, "  ");
        loader.stop();
        server.stop();
        // The singleton is reset again, so a later run in the same JVM starts from a new manager
        // too.
        newProcess();
    }
}
