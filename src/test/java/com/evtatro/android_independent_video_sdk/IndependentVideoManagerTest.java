/*
 * Drives the video SDK through Robolectric the way a host app would, with every request going to
 * an in-process ad server whose routes are installed before each test. Each test starts with
 * newProcess, which nulls the static instance field of six SDK singletons so no state carries over
 * from an earlier test, and then builds a new manager whose callbacks become short strings in the
 * shared events list. Loading and reporting run asynchronously, so tests poll with waitFor, which
 * idles the main looper between sleeps. They then compare the recorded event strings with the form
 * parameters of the requests the server received, filtered by path prefix.
 */
package com.evtatro.android_independent_video_sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.evtatro.android_independent_video_sdk.custom_view.CircleProgressBar;
import com.evtatro.android_independent_video_sdk.data.ConfigFacade;
import com.evtatro.android_independent_video_sdk.data.ReportManager;
import com.evtatro.android_independent_video_sdk.data.VideoAdLoader;
import com.evtatro.android_independent_video_sdk.data.store.KeyValueStore;
import com.evtatro.android_independent_video_sdk.listener.VideoListenerDispatcher;
import com.evtatro.android_independent_video_sdk.model.ConfigInfo;
import com.evtatro.android_independent_video_sdk.view.DvxVideoActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import cn.domob.android.deviceinfolib.DeviceInfoManager;
import standin.adserver.AdServer;
import standin.adserver.VideoAdRoutes;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The jobs an app runs through IndependentVideoManager, against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class IndependentVideoManagerTest {
    /**
     * The three events a successful load produces, in this order; loadAd and several tests compare
     * the recorded events against it.
     */
    private static final List<String> LOADED = asList("startLoad", "finishLoad true", "available AVAILABLE");
    private AdServer server;
    private Activity activity;
    private IndependentVideoManager manager;
    private final List<String> events = new ArrayList<>();
    /**
     * Declared after events, so the recorder captures a list that already exists; newProcess
     * registers it on every new manager.
     */
    private final IndependentVideoListener listener = recorder(events);

    /**
     * Each callback becomes one string made of a short name plus its argument; for example, a load
     * failure with message m is recorded as "loadError m". Tests also use it to build a second,
     * independent listener.
     */
    static IndependentVideoListener recorder(final List<String> out) {
        return new IndependentVideoListener() {
            public void videoVailable(IndependentVideoAvailableState s) { out.add("available " + s); }
            public void videoDidLoadError(String m) { out.add("loadError " + m); }
            public void videoDidStartLoad() { out.add("startLoad"); }
            public void videoPlayError(String m) { out.add("playError " + m); }
            public void videoDidFinishLoad(boolean ok) { out.add("finishLoad " + ok); }
            public void videoWillPresent() { out.add("willPresent"); }
            public void videoDidClosed() { out.add("closed"); }
            public void videoCompletePlay() { out.add("completePlay"); }
        };
    }

    /** A new process: the SDK's singletons forgotten, a new manager with the recorder. */
    private void newProcess() throws Exception {
        // Each listed class must declare a static field named instance, or getDeclaredField throws
        // NoSuchFieldException and setUp fails.
        for (Class<?> c : Arrays.<Class<?>>asList(IndependentVideoManager.class, ConfigFacade.class, VideoAdLoader.class,
                VideoListenerDispatcher.class, KeyValueStore.class, DeviceInfoManager.class)) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // Created after the singletons are cleared, so the manager and everything it fetches are
        // new.
        manager = IndependentVideoManager.newInstance();
        manager.addIndependentVideoListener(listener);
    }

    @Before
    public void setUp() throws Exception {
        // A new server for each test, with the standard routes installed right away; individual
        // tests override single routes with server.route.
        server = AdServer.start();
        VideoAdRoutes.install(server);
        // setup() drives the activity to resumed, so it can start the service and the player
        // activity that tests later read back.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        newProcess();
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so each test's server is stopped.
        server.stop();
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about five seconds, and idles the main looper on
     * each turn so posted callbacks run. If the condition is still false at the end, the final
     * assert fails with "timed out".
     */
    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Matches by prefix, so "/v1/report/" collects every report kind and "/v1/ad" also matches any
     * longer path that starts with it.
     */
    private List<AdServer.Request> received(String path) {
        List<AdServer.Request> out = new ArrayList<>();
        for (AdServer.Request r : server.received()) if (r.path.startsWith(path)) out.add(r);
        return out;
    }

    /**
     * Request bodies are form-encoded, so prefixing "?" lets Uri parse the body as a query string;
     * the result is the decoded value, or null when the key is absent.
     */
    static String param(AdServer.Request r, String key) {
        return Uri.parse("?" + r.bodyText()).getQueryParameter(key);
    }

    /**
     * Waits until at least n reports have arrived, then returns the type of every report in
     * arrival order. It returns more than n types if more reports came in.
     */
    private List<String> reportTypes(int n) throws Exception {
        waitFor(() -> received("/v1/report/").size() >= n);
        List<String> types = new ArrayList<>();
        for (AdServer.Request r : received("/v1/report/")) types.add(param(r, "type"));
        return types;
    }

    /**
     * Initializes without permission checks and waits for the full LOADED sequence, then clears
     * events so the test sees only what happens next.
     */
    private void loadAd() throws Exception {
        manager.init(activity, "pub-1", false);
        waitFor(() -> events.size() >= 3);
        assertEquals(LOADED, events);
        events.clear();
    }

    /**
     * presentIndependentVideo only starts the player through the host activity; the test builds
     * DvxVideoActivity from that recorded intent and runs its lifecycle itself.
     */
    private ActivityController<DvxVideoActivity> present() {
        manager.presentIndependentVideo(activity);
        return Robolectric.buildActivity(DvxVideoActivity.class, shadowOf(activity).getNextStartedActivity()).setup();
    }

    /**
     * The player's content holds one ViewGroup whose children the tests address by index: 0 is the
     * VideoView and 2 is the control clicked to close.
     */
    private static ViewGroup playerViews(Activity player) {
        return (ViewGroup) ((ViewGroup) player.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void initLoadsAnAd() throws Exception {
        loadAd();
        // init must start IndependentService and store the publish id in the dvx_share_data
        // preferences.
        assertEquals(IndependentService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertEquals("pub-1", activity.getSharedPreferences("dvx_share_data", 0).getString("publish_id", null));
        List<AdServer.Request> ads = received("/v1/ad");
        // Only one ad request reaches the server, even though init asks for a load twice.
        assertEquals("the second request of init waits for the running one", 1, ads.size());
        assertEquals("pub-1", param(ads.get(0), "publish_id"));
        assertEquals(activity.getPackageName(), param(ads.get(0), "pkg"));
    }

    @Test
    public void aBadAnswerOrAServerDownIsALoadError() throws Exception {
        // The ad route returns text that is not an ad, which surfaces as a load error starting
        // with "bad ad".
        server.route(VideoAdRoutes.HOST + "/v1/ad", r -> "no ad today".getBytes());
        manager.init(activity, "pub-1", false);
        waitFor(() -> events.size() >= 3);
        assertEquals("startLoad", events.get(0));
        assertTrue(events.get(1), events.get(1).startsWith("loadError bad ad"));
        assertEquals("available UNAVAILABLE", events.get(2));

        events.clear();
        // With the server stopped, the request fails on the connection, and the error message
        // starts with the request URL instead.
        server.stop();
        manager.checkVideoAvailable(activity);
        waitFor(() -> events.size() >= 3);
        assertTrue(events.get(1), events.get(1).startsWith("loadError http://video-api.example/v1/ad"));
        assertEquals("available UNAVAILABLE", events.get(2));
    }

    @Test
    public void aFailedTryIsRetriedWhileTriesRemain() throws Exception {
        final AtomicInteger calls = new AtomicInteger();
        // The first answer is null, which makes that try fail; later calls serve the stored ad
        // file.
        server.route(VideoAdRoutes.HOST + "/v1/ad", r -> calls.incrementAndGet() == 1 ? null
                : Files.readAllBytes(Paths.get("stubs/standin/adserver/video/ad.json")));
        // Called directly with two tries: one failure followed by one success still gives the full
        // LOADED sequence and exactly two server calls.
        VideoAdLoader.getInstance(activity).requestAd(activity, 2);
        waitFor(() -> events.size() >= 3);
        assertEquals(LOADED, events);
        assertEquals(2, calls.get());
    }

    @Test
    public void permissionsAreAskedAndTheOutcomeReported() throws Exception {
        // With the flag set to true, init asks for runtime permissions instead of loading at once.
        manager.init(activity, "pub-1", true);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE), asList(asked.requestedPermissions));
        int code = asked.requestCode;
        // Phone state is denied and storage is granted, so the result as a whole counts as
        // refused.
        int[] refused = {PERMISSION_DENIED, PERMISSION_GRANTED};
        // Whether a rationale would still be shown selects the message: with a rationale, the
        // error names the denied permission; without one, the user is sent to settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, true);
        manager.onRequestPermissionsResult(code, asked.requestedPermissions, refused);
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(READ_PHONE_STATE, false);
        manager.onRequestPermissionsResult(code, asked.requestedPermissions, refused);
        // An empty result, such as a cancelled request, produces a third variant of the settings
        // message.
        manager.onRequestPermissionsResult(code, new String[0], new int[0]);
        assertEquals(asList("loadError android.permission.READ_PHONE_STATE权限授权失败",
                "loadError 权限授权失败,请前往设置中心开启权限", "loadError 权限授权失败,请前往设置中心开启权限！"), events);
        // No refusal leads to an ad request.
        assertEquals(0, received("/v1/ad").size());

        events.clear();
        // Once both permissions are granted, the same handler starts the load.
        manager.onRequestPermissionsResult(code, asked.requestedPermissions, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        waitFor(() -> events.size() >= 3);
        assertEquals(LOADED, events);
    }

    @Test
    public void checkVideoAvailableTakesThePermissionPathWhenThatFlagIsSaved() throws Exception {
        // init stores the permission flag; checkVideoAvailable reads it again and, now that both
        // permissions are granted, loads without asking.
        manager.init(activity, "pub-1", true);
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE, WRITE_EXTERNAL_STORAGE);
        manager.checkVideoAvailable(activity);
        waitFor(() -> events.size() >= 3);
        assertEquals(LOADED, events);
    }

    @Test
    public void checkVideoAvailableAnswersAtOnceWhileAnAdIsLoaded() throws Exception {
        loadAd();
        // While an ad is loaded, the answer comes synchronously, with no waiting and no new
        // request.
        manager.checkVideoAvailable(activity);
        assertEquals(asList("available AVAILABLE"), events);
        assertEquals(1, received("/v1/ad").size());
    }

    @Test
    public void closingEarlyShowsThePromptToGoOnOrClose() throws Exception {
        loadAd();
        ActivityController<DvxVideoActivity> player = present();
        VideoView video = (VideoView) playerViews(player.get()).getChildAt(0);
        // Clicking the close control before the end pauses playback and shows an alert that offers
        // the reward for watching to the end.
        playerViews(player.get()).getChildAt(2).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Watch to the end for 10 coins", shadowOf(alert).getMessage());
        assertFalse(video.isPlaying());
        // The positive button resumes playback; the negative button, used below, closes the
        // player, which fires closed and sends a video_stop report.
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(video::isPlaying);
        // Back also shows the prompt, so the negative button is clicked on the newest alert.
        player.get().onBackPressed();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(player.get()::isFinishing);
        assertEquals(asList("willPresent", "closed"), events);
        assertEquals(asList("video_entrance", "video_stop"), reportTypes(2));
    }

    @Test
    public void theAdIsPlayedToTheEndThenClosed() throws Exception {
        loadAd();
        ActivityController<DvxVideoActivity> player = present();
        ViewGroup views = playerViews(player.get());
        VideoView video = (VideoView) views.getChildAt(0);
        assertEquals("http://video-api.example/res/ad1001.mp4", shadowOf(video).getVideoURIString());
        // The shadow reports a duration of 15000 ms, which the impression report later carries as
        // total 15.0.
        shadowOf(video).setDuration(15000);
        shadowOf(video).getOnPreparedListener().onPrepared(null);
        // Pausing and resuming the player activity produces the video_pause and video_resume
        // reports.
        player.pause().resume();
        // After completion, a click on the video opens the ad's detail page (video_play_act, then
        // detail_jump), and the close control finishes the player at once without a prompt.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        video.performClick();
        assertEquals("http://video-api.example/detail/1001", shadowOf(player.get()).getNextStartedActivity().getDataString());
        views.getChildAt(2).performClick();
        assertTrue(player.get().isFinishing());
        assertEquals(asList("willPresent", "completePlay", "closed"), events);
        assertEquals(asList("video_entrance", "video_pause", "video_resume", "video_imp", "video_play_act", "detail_jump"),
                reportTypes(6));
        // Given the report order asserted above, the fourth video report is the impression.
        AdServer.Request imp = received("/v1/report/video").get(3);
        assertEquals("item-1001 tr-7f3a complete 15.0", param(imp, "id") + " " + param(imp, "tr") + " "
                + param(imp, "phase") + " " + param(imp, "total"));
    }

    @Test
    public void theCountdownTextSetBeforeLayoutIsDrawnAtTheSameHeightAsOneSetAfter() {
        // One bar gets its text before it has any size and the other only after layout; both end
        // with "8" so their baselines can be compared.
        CircleProgressBar early = new CircleProgressBar(activity);
        early.setText("9");
        CircleProgressBar late = new CircleProgressBar(activity);
        for (CircleProgressBar bar : asList(early, late)) {
            bar.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
            bar.layout(0, 0, 100, 100);
        }
        late.setText("8");
        early.setText("8");
        // In a view 100 high, a baseline of at least 50 puts the text at or below the centre, and
        // the early bar must match it with zero tolerance.
        assertTrue(textBaseline(late) >= 50);
        assertEquals(textBaseline(late), textBaseline(early), 0);
    }

    /**
     * Draws the view into a Canvas that keeps the baseline of the last drawText call. If nothing
     * is drawn, NaN remains, which fails the ">= 50" check.
     */
    private static float textBaseline(View view) {
        final float[] y = {Float.NaN};
        view.draw(new Canvas() {
            @Override
            public void drawText(String text, float x, float baseline, Paint paint) {
                y[0] = baseline;
            }
        });
        return y[0];
    }

    @Test
    public void closingEarlyWithoutTheAlertStopsAndAMissingAdOrAPlayerErrorIsAPlayError() throws Exception {
        loadAd();
        // With the alert disabled, back ends playback at once and still reports video_stop.
        manager.disableShowAlert(activity, false);
        present().get().onBackPressed();
        assertEquals(asList("willPresent", "closed"), events);
        assertEquals(asList("video_entrance", "video_stop"), reportTypes(2));

        events.clear();
        // No ad is loaded after the first showing, so presenting again finishes the player
        // immediately with a play error.
        assertTrue(present().get().isFinishing());
        assertEquals(asList("playError no video ad loaded"), events);

        events.clear();
        manager.checkVideoAvailable(activity);
        waitFor(() -> events.size() >= 3);
        ActivityController<DvxVideoActivity> player = present();
        // Fires the player's error listener with what 1 and extra -1004; the player finishes, and
        // both numbers appear in the play error.
        shadowOf((VideoView) playerViews(player.get()).getChildAt(0)).getOnErrorListener().onError(null, 1, -1004);
        assertTrue(player.get().isFinishing());
        assertEquals("playError video error 1/-1004", events.get(events.size() - 1));
        try {
            // A null activity makes the call throw NullPointerException, which the test expects.
            manager.presentIndependentVideo(null);
            fail();
        } catch (NullPointerException expected) {
        }
    }

    @Test
    public void backToBackReportsEachCarryTheirOwnAndTheBaseAndUserParams() throws Exception {
        // Both ids are stored before reporting, so each report carries them as base parameters,
        // along with pkg and entr_type 2.
        manager.updatePublishID(activity, "pub-2");
        manager.updateUserID(activity, "user-9");
        // Two reports sent back to back each keep their own id and tr; the video report goes to
        // /v1/report/video and the app report to /v1/report/app.
        ReportManager.getInstance(activity).reportVideoPause("id-a", "tr-a");
        ReportManager.getInstance(activity).reportAppOpen("id-b", "tr-b");
        assertEquals(asList("video_pause", "app_open"), reportTypes(2));
        AdServer.Request a = received("/v1/report/video").get(0), b = received("/v1/report/app").get(0);
        assertEquals("id-a tr-a", param(a, "id") + " " + param(a, "tr"));
        assertEquals("id-b tr-b", param(b, "id") + " " + param(b, "tr"));
        for (AdServer.Request r : asList(a, b)) {
            assertEquals("pub-2 user-9 2 " + activity.getPackageName(), param(r, "publish_id") + " "
                    + param(r, "user_id") + " " + param(r, "entr_type") + " " + param(r, "pkg"));
        }
    }

    @Test
    public void updatedIdsPersistAndReachTheNextRequest() throws Exception {
        manager.updatePublishID(activity, "pub-2");
        manager.updateUserID(activity, "user-9");
        // Clearing the singletons simulates a restart, so the ids must come from storage; init
        // without a publish id then uses the stored one.
        newProcess();
        manager.init(activity, false);
        waitFor(() -> events.size() >= 3);
        AdServer.Request ad = received("/v1/ad").get(0);
        assertEquals("pub-2 user-9", param(ad, "publish_id") + " " + param(ad, "user_id"));
    }

    @Test
    public void theManifestPublishIdWinsOverAStoredOne() throws Exception {
        manager.updatePublishID(activity, "pub-2");
        Bundle meta = new Bundle();
        meta.putString("PUBLISH_ID", "pub-manifest");
        // Puts PUBLISH_ID into the app's manifest metadata, and after the restart it is sent
        // instead of the stored pub-2.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).applicationInfo.metaData = meta;
        newProcess();
        manager.init(activity, false);
        waitFor(() -> events.size() >= 3);
        assertEquals("pub-manifest", param(received("/v1/ad").get(0), "publish_id"));
    }

    @Test
    public void configIsFetchedOnceThenServedFromMemory() throws Exception {
        final List<String> got = new ArrayList<>();
        ConfigFacade.RequestCallback callback = new ConfigFacade.RequestCallback() {
            public void onSuccess(ConfigInfo config) { got.add(config.json.toString()); }
            public void onError(String msg) { got.add("error"); }
        };
        // The first config request fails, and then the normal routes are installed again.
        server.route(VideoAdRoutes.HOST + "/v1/config", r -> null);
        ConfigFacade.getInstance(activity).requestConfig(callback);
        waitFor(() -> got.size() == 1);
        VideoAdRoutes.install(server);
        // The failure was not cached, so the second request fetches the config. The third is
        // answered synchronously from memory, so got reaches 3 without waiting and the server sees
        // only two config requests.
        ConfigFacade.getInstance(activity).requestConfig(callback);
        waitFor(() -> got.size() == 2);
        ConfigFacade.getInstance(activity).requestConfig(callback);
        assertEquals(3, got.size());
        assertEquals("error", got.get(0));
        assertTrue(got.get(1), got.get(1).contains("\"ad_interval\":30"));
        assertEquals(got.get(1), got.get(2));
        assertEquals(2, received("/v1/config").size());
    }

    @Test
    public void aRemovedListenerHearsNothing() throws Exception {
        List<String> other = new ArrayList<>();
        // The second listener is added before the first is removed, showing that removal affects
        // only the listener passed in.
        manager.addIndependentVideoListener(recorder(other));
        manager.removeIndependentVideoListener(listener);
        manager.init(activity, "pub-1", false);
        waitFor(() -> other.size() >= 3);
        assertEquals(LOADED, other);
        assertTrue(events.isEmpty());
    }

    @Test
    public void exitStopsDeviceInfoOnce() throws Exception {
        // Two inits register only one battery receiver, and two exits leave none; the repeated
        // exit throws nothing.
        manager.init(activity, "pub-1", false);
        manager.init(activity, "pub-1", false);
        assertEquals(1, batteryReceivers());
        manager.exit(activity);
        manager.exit(activity);
        assertEquals(0, batteryReceivers());
    }

    /**
     * Counts registered receivers whose filter includes ACTION_BATTERY_CHANGED, which the test
     * uses as the sign that device info is running.
     */
    private int batteryReceivers() {
        int n = 0;
        for (ShadowApplication.Wrapper w : shadowOf(activity.getApplication()).getRegisteredReceivers()) {
            if (w.intentFilter.hasAction(Intent.ACTION_BATTERY_CHANGED)) n++;
        }
        return n;
    }

    @Test
    public void theServiceReportsTheInstallOfTheShownAdsPackage() throws Exception {
        loadAd();
        // Builds the service from the intent init started and gives it a start command, so it is
        // running when the broadcasts arrive.
        Robolectric.buildService(IndependentService.class, shadowOf(activity).getNextStartedService()).create().startCommand(0, 1);
        present();
        // Only the install of the shown ad's package produces an app_install report; the other
        // package adds nothing.
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        activity.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.starfarm")));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("video_entrance", "app_install"), reportTypes(2));
        // The install report carries the id of the ad that was shown.
        assertEquals("item-1001", param(received("/v1/report/app").get(0), "id"));
    }
}
