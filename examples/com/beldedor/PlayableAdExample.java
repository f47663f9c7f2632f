/*
 * Runs an app's use of the playable-ad SDK under Robolectric against a local AdServer that has the
 * playable-ad routes and a tracking route. It initialises PlayableAdManager with the activity,
 * registers a reward listener under USER, and then asks a PlayableAdLoader for a reward ad. It
 * pumps the main looper until a callback arrives, dispatches three scene events through the
 * manager, and prints what was logged under the "BeldedorAnalysis" tag. After closing the ad it
 * starts a load for a second user and fires a tracking URL, then lists the requests the server saw
 * and the files left under "playable".
 */
package com.beldedor;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.beldedor.playablead.app.PlayableRewardListener;
import com.beldedor.playablead.business.PlayableAdManager;
import com.beldedor.playablead.business.PlayableSdkBase;
import com.beldedor.playablead.business.loader.PlayableAdLoader;
import com.beldedor.playablead.request.UrlRequestManager;
import com.beldedor.playablead.scene.models.PlayableAdModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import standin.adserver.AdServer;
import standin.adserver.PlayableAdRoutes;

import static org.robolectric.Shadows.shadowOf;

/** An app's part: it loads a playable ad from the stand-in server, shows its events, and pings a URL. */
@RunWith(RobolectricTestRunner.class)
public class PlayableAdExample {

    /**
     * The listener is registered under this id, and the same id is given to the loader's
     * constructor, onLoadResult, isReady and getExtras, so the SDK's callbacks reach the listener.
     */
    static final String USER = "player-1";

    /**
     * Polls done at most seconds * 50 times, idling the main looper and then sleeping 20 ms each
     * time, so waitFor(10, ...) tries up to 500 times, about 10 s. When time runs out it returns
     * silently without failing. Idling the looper is what lets work posted to the main thread,
     * such as listener callbacks, run while the test thread waits.
     */
    static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < seconds * 50 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * Lists depth-first, adding two spaces of indent per level. Directories get a trailing "/" and
     * files their length in bytes. listFiles returns null for a plain file or a missing directory,
     * so the recursion stops there and a missing root prints nothing.
     */
    static void printFiles(File dir, String indent) {
        File[] files = dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            System.out.println(indent + files[i].getName() + (files[i].isDirectory() ? "/" : " (" + files[i].length() + " bytes)"));
            printFiles(files[i], indent + "  ");
        }
    }

    @Test
    public void app() throws Exception {
        AdServer server = AdServer.start();
        PlayableAdRoutes.install(server);
        // Any request to this host answers "ok", so the impression ping later gets a reply and
        // shows up in received().
        server.route("track.example/", r -> "ok".getBytes(StandardCharsets.UTF_8));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Playable ads ==");

        // Collects callback names separated by spaces; a non-zero length is the signal that the
        // first load has reported back.
        final StringBuilder seen = new StringBuilder();
        PlayableAdManager.getInstance().init(activity);
        PlayableAdManager.getInstance().setAdListener(USER, new PlayableRewardListener() {
            // Shared by every callback below: it prints the name and appends it to seen.
            void on(String what) { System.out.println("  listener: " + what); seen.append(what).append(' '); }
            public void onAdLoaded() { on("onAdLoaded"); }
            public void onAdLoadFailed() { on("onAdLoadFailed"); }
            public void onAdDisplayed() { on("onAdDisplayed"); }
            public void onAdClicked() { on("onAdClicked"); }
            public void onAdClosed() { on("onAdClosed"); }
            public void onAdReward() { on("onAdReward"); }
            public void onAdNoReward(String reason) { on("onAdNoReward(" + reason + ")"); }
        });

        PlayableAdLoader loader = new PlayableAdLoader("aff-1", USER, PlayableSdkBase.REWARD_AD);
        System.out.println("onLoadResult(\"" + USER + "\", REWARD_AD, true):");
        loader.onLoadResult(USER, PlayableSdkBase.REWARD_AD, true);
        // Ends on the first callback of any kind, onAdLoaded or onAdLoadFailed, or after about 10
        // s.
        waitFor(10, () -> seen.length() > 0);
        System.out.println("  isReady: " + loader.isReady(USER) + ", extras: " + loader.getExtras(USER));

        // what the ad's scene sends while the ad plays
        PlayableAdModel model = new PlayableAdModel();
        model.name = "space_run";
        model.resourceId = "space_run_v1";
        model.placement = "level-end";
        // Clearing the log first means the loop at 92 prints only the analytics caused by the
        // three dispatched events.
        ShadowLog.clear();
        System.out.println("the ad's scene reports it played, rewarded and closed:");
        for (String action : new String[] {"played", "reward", "close"}) {
            Bundle event = new Bundle();
            // The action is the SDK prefix plus "played", "reward" or "close", and the events are
            // sent in that order with the same model attached to each.
            event.putString("eventAction", "com.beldedor.playablead." + action);
            event.putParcelable("model", model);
            PlayableAdManager.getInstance().dispatchEvent(activity, USER, event);
        }

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BeldedorAnalysis")) {
            System.out.println("  analytics: " + item.msg);
        }

        loader.onAdClosed(USER, PlayableSdkBase.REWARD_AD);
        System.out.println("onAdClosed: the next ad is preloaded; onLoadResult(\"player-2\", REWARD_AD, true):");
        loader.onLoadResult("player-2", PlayableSdkBase.REWARD_AD, true);

        UrlRequestManager.getInstance().request("http://track.example/impression?ad=space_run");
        // Waits up to about 5 s until the server has at least four requests and the preloaded ad
        // is ready for USER again.
        waitFor(5, () -> server.received().size() >= 4 && loader.isReady(USER));

        System.out.println("requests the ad server received:");
        for (AdServer.Request r : server.received()) {
            System.out.println("  " + r.method + " http://" + r.host + r.path);
        }
        System.out.println("files the ad left under " + activity.getFilesDir().getName() + "/playable:");
        printFiles(new File(activity.getFilesDir(), "playable"), "  ");
        loader.stop();
        server.stop();
    }
}
