/*
 * Drives IndependentVideoManager as an app would: init, presentIndependentVideo,
 * checkVideoAvailable and exit, in that order. Each listener callback is printed and counted in
 * callbacks, and the waits end on those counts. After present, it builds the player activity from
 * the started intent and pushes the shadow VideoView through prepare and completion, then taps
 * close. At the end it prints every request the AdServer received, with its body.
 */
package com.evtatro;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evtatro.android_independent_video_sdk.IndependentVideoAvailableState;
import com.evtatro.android_independent_video_sdk.IndependentVideoListener;
import com.evtatro.android_independent_video_sdk.IndependentVideoManager;
import com.evtatro.android_independent_video_sdk.view.DvxVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowVideoView;

import java.util.concurrent.Callable;

import standin.adserver.AdServer;
import standin.adserver.VideoAdRoutes;

import static org.robolectric.Shadows.shadowOf;

/** An app's part: the calls it makes on IndependentVideoManager, the callbacks it gets, what reached the ad server. */
@RunWith(RobolectricTestRunner.class)
public class VideoAdExample {
    /**
     * Raised by print on every callback; the waits compare against it to know when the SDK has
     * answered.
     */
    private int callbacks;

    /**
     * Each method prints its own name and arguments, so the output shows the exact order of
     * callbacks.
     */
    private final IndependentVideoListener listener = new IndependentVideoListener() {
        public void videoVailable(IndependentVideoAvailableState state) { print("videoVailable(" + state + ")"); }
        public void videoDidLoadError(String message) { print("videoDidLoadError(\"" + message + "\")"); }
        public void videoDidStartLoad() { print("videoDidStartLoad()"); }
        public void videoPlayError(String message) { print("videoPlayError(\"" + message + "\")"); }
        public void videoDidFinishLoad(boolean success) { print("videoDidFinishLoad(" + success + ")"); }
        public void videoWillPresent() { print("videoWillPresent()"); }
        public void videoDidClosed() { print("videoDidClosed()"); }
        public void videoCompletePlay() { print("videoCompletePlay()"); }
    };

    private void print(String callback) {
        callbacks++;
        System.out.println("  listener: " + callback);
    }

    /** Lets the SDK's background requests finish and their callbacks run on the main thread. */
    static void waitFor(Callable<Boolean> done) throws Exception {
        // Tries at most 500 times, 10 ms apart, about 5 s in all, idling the main looper before
        // each sleep. When time runs out it returns silently.
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void app() throws Exception {
        AdServer server = AdServer.start();
        VideoAdRoutes.install(server);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Video ads ==");
        IndependentVideoManager manager = IndependentVideoManager.newInstance();
        manager.addIndependentVideoListener(listener);

        System.out.println("init(activity, \"pub-1001\", false):");
        manager.init(activity, "pub-1001", false);
        // Init is taken as done after three callbacks.
        waitFor(() -> callbacks >= 3);

        System.out.println("presentIndependentVideo(activity):");
        manager.presentIndependentVideo(activity);
        // getNextStartedActivity hands over, and removes from the queue, the intent that
        // presentIndependentVideo started from the activity; the player is built from it.
        ActivityController<DvxVideoActivity> player =
                Robolectric.buildActivity(DvxVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
        // The player's layout is the content view's first child. Its children are used by index: 0
        // is the VideoView, 1 the countdown and 2 the close button. A change in view order breaks
        // these casts.
        ViewGroup views = (ViewGroup) ((ViewGroup) player.get().findViewById(android.R.id.content)).getChildAt(0);
        VideoView video = (VideoView) views.getChildAt(0);
        ShadowVideoView shadowVideo = shadowOf(video);
        System.out.println("  player open: " + video.getClass().getSimpleName() + " playing " + shadowVideo.getVideoURIString()
                + ", a " + views.getChildAt(1).getClass().getSimpleName() + " countdown, a close button");
        // The duration is set before the prepared callback fires, so anything that callback reads
        // from getDuration sees 15000 ms.
        shadowVideo.setDuration(15000);
        shadowVideo.getOnPreparedListener().onPrepared(null);
        System.out.println("  the 15 s video plays to its end");
        // The shadow does not play media, so the player's registered completion listener is called
        // directly.
        shadowVideo.getOnCompletionListener().onCompletion(null);
        System.out.println("  the user taps the close button");
        views.getChildAt(2).performClick();
        System.out.println("  player " + (player.get().isFinishing() ? "closed" : "still open"));

        System.out.println("checkVideoAvailable(activity):");
        manager.checkVideoAvailable(activity);
        // Captures the count, so the wait ends after three more callbacks from the availability
        // check.
        int before = callbacks;
        waitFor(() -> callbacks >= before + 3);

        System.out.println("exit(activity)");
        manager.exit(activity);
        // Waits for at least four requests, then prints each with its body text.
        waitFor(() -> server.received().size() >= 4);
        System.out.println("The ad server received:");
        for (AdServer.Request r : server.received()) {
            System.out.println("  " + r.method + " " + r.host + r.path + "  " + r.bodyText());
        }
        server.stop();
    }
}
