/*
 * Calls the Unity bridge's static ad methods on a Robolectric activity and checks what they
 * produce: dialogs for the video and the interstitial, a banner in an overlay added to the content
 * view, toasts, Unity messages in the log and the exit path. setUp nulls the manager and turns
 * logging off, because both are statics shared across tests. Several checks idle the main looper
 * because the bridge posts work to the UI thread. closeApp is tested by making System.exit throw a
 * SecurityException.
 */
package com.norvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.security.Permission;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Sdk4UnityTest {

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // The manager and the log switch are process-wide statics; each test starts from a new activity.
        setStatic(UpSdkManager.class, "Manager", null);
        setStatic(Logger.class, "openLog", false);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private FrameLayout overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
    }

    @Test
    public void initCreatesTheAdsAndLogsOnlyWithTheMarkerFile() throws Exception {
        Sdk4Unity.init(activity);
        Logger.d("hidden");
        // Without the marker file, init leaves logging off, so debug messages are dropped.
        assertTrue(ShadowLog.getLogsForTag("AD_Logger").isEmpty());

        // The video exists: showing it works without any further init.
        Sdk4Unity.showVideo(activity, "2");
        // The video ad is a dialog whose content's first child is a TextView reading "video".
        assertEquals("video", ((TextView) ((ViewGroup) ShadowDialog.getLatestDialog()
                .findViewById(android.R.id.content)).getChildAt(0)).getText().toString());

        // After the marker file is created under external storage, a second init turns logging on.
        File marker = new File(Environment.getExternalStorageDirectory(), ".aa/aa/aa/aaa.txt");
        assertTrue(marker.getParentFile().mkdirs() || marker.getParentFile().isDirectory());
        assertTrue(marker.createNewFile() || marker.exists());
        Sdk4Unity.init(activity);
        Logger.d("shown");
        assertEquals("shown", ShadowLog.getLogsForTag("AD_Logger").get(0).msg);
    }

    @Test
    public void showBannerPutsItAtTheBottomCentreAndCloseHidesIt() {
        Sdk4Unity.init(activity);
        // A point that is not a number adds nothing to the content view.
        Sdk4Unity.showBanner(activity, "not a number");
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());

        Sdk4Unity.showBanner(activity, "3");
        // The overlay is the last child of the content view, and the banner is its first child.
        View banner = overlay().getChildAt(0);
        assertEquals("banner", ((TextView) banner).getText().toString());
        assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL,
                ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);

        Sdk4Unity.closeBannerAd(activity);
        // Closing hides the overlay instead of removing it.
        assertEquals(View.GONE, overlay().getVisibility());
        // Showing again re-adds the same view after the catch removes it.
        Sdk4Unity.showBanner(activity, "0");
        assertEquals(View.VISIBLE, overlay().getVisibility());
        // After being shown again, the banner is still the overlay's only child.
        assertEquals(1, overlay().getChildCount());
    }

    @Test
    public void aBannerThatCannotBeAddedBackIsTriedOnlyOnceMore() {
        Sdk4Unity.init(activity);
        Sdk4Unity.showBanner(activity, "0");
        View banner = overlay().getChildAt(0);
        // The banner is moved out of the overlay into another parent before it is shown again.
        overlay().removeView(banner);
        FrameLayout elsewhere = new FrameLayout(activity);
        elsewhere.addView(banner);
        // The add fails again after the remove (the banner has another parent); the call ends.
        Sdk4Unity.showBanner(activity, "0");
        // The banner stays with its new parent, and the overlay stays empty.
        assertSame(elsewhere, banner.getParent());
        assertEquals(0, overlay().getChildCount());
    }

    @Test
    public void showFullAdShowsTheInterstitialOnAboutFortyInAHundredCalls() {
        Sdk4Unity.init(activity);
        int shown = 0;
        // 200 calls with point 1, where a new latest dialog means the interstitial showed. About
        // 40 in a hundred gives around 80, and the range 51 to 109 allows for the randomness.
        for (int i = 0; i < 200; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            Sdk4Unity.showFullAd(activity, "1");
            if (ShadowDialog.getLatestDialog() != before) shown++;
        }
        assertTrue("shown " + shown, shown > 50 && shown < 110);
    }

    @Test
    public void showFullAdFromTheGameThreadWithANonNumericPointShowsNothing() throws Exception {
        Sdk4Unity.init(activity);
        Logger.openLogging();
        Dialog before = ShadowDialog.getLatestDialog();
        // The roll can't be set: call as the game does, from its own thread, until a call reached
        // the parse on the UI thread, which logs the failure.
        for (int i = 0; i < 1000 && !logged("For input string: \"one\""); i++) {
            // Each call runs on its own thread and is joined; the looper then idles so the work
            // posted to the UI thread runs.
            Thread game = new Thread(() -> Sdk4Unity.showFullAd(activity, "one"));
            game.start();
            game.join();
            idle();
        }
        assertTrue(logged("For input string: \"one\""));
        // The failed parse shows no dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    private static boolean logged(String msg) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AD_Logger")) {
            if (msg.equals(item.msg)) return true;
        }
        return false;
    }

    @Test
    public void theVideoRewardReachesUnityOnTheHandleObject() {
        Sdk4Unity.init(activity);
        Sdk4Unity.setHandleName(activity, "GameManager");
        // The reward is sent only when the video dialog is dismissed.
        Sdk4Unity.showVideo(activity, "2");
        assertTrue(ShadowLog.getLogsForTag("Unity").isEmpty());
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        // The message goes to the handle object set above.
        assertEquals("GameManager.handleResult(1)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void exitDialogCancelKeepsTheGameOkAndCloseAppFinishIt() {
        Sdk4Unity.showExitDialog(activity, "Quit?");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Quit?", shadowOf(dialog).getMessage().toString());
        // The negative button dismisses the dialog and leaves the activity running.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(activity.isFinishing());

        // The game calls closeApp after the dialog stored its activity.
        assertExitsWith0(Sdk4Unity::closeApp);
        assertTrue(activity.isFinishing());

        // A new activity shows the dialog again; its positive button finishes the activity and
        // exits with 0.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Sdk4Unity.showExitDialog(activity, "Quit?");
        assertExitsWith0(() -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertTrue(activity.isFinishing());
    }

    /**
     * Installs a SecurityManager that allows every permission but turns System.exit into a
     * SecurityException carrying the status, so the JVM keeps running. idle runs posted work that
     * may exit, and the previous manager is restored in every case.
     */
    private static void assertExitsWith0(Runnable action) {
        SecurityManager previous = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            idle();
            fail("System.exit was not called");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }
    }

    @Test
    public void toastShowsTheTextAfterInit() {
        // The toast is posted, so the looper must idle before its text can be read.
        Sdk4Unity.init(activity);
        Sdk4Unity.toast("hello");
        idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
    }
}
