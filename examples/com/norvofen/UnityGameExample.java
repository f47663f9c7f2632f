package com.norvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlelio.LtPaySdk2.LtPayJoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The Unity game's part: the static calls its scripts make, and what reaches Unity and the screen. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    static void unityMessages() {
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            System.out.println("  to Unity: " + item.msg);
        }
        ShadowLog.clear();
    }

    @Test
    public void game() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Unity bridge ==");
        Sdk4Unity.init(activity);
        Sdk4Unity.setHandleName(activity, "GameManager");

        Sdk4Unity.showBanner(activity, "0");
        View banner = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("showBanner(\"0\"): banner \"" + ((TextView) banner).getText() + "\" shown, "
                + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + " px at the bottom centre");
        Sdk4Unity.closeBannerAd(activity);
        System.out.println("closeBannerAd: overlay " + (((View) banner.getParent()).getVisibility() == View.GONE ? "hidden" : "visible"));

        int shown = 0;
        for (int i = 0; i < 10; i++) {
            Dialog before = ShadowDialog.getLatestDialog();
            Sdk4Unity.showFullAd(activity, "1");
            Dialog after = ShadowDialog.getLatestDialog();
            if (after != before) {
                shown++;
                after.dismiss();
            }
        }
        System.out.println("showFullAd(\"1\") x10: the interstitial showed " + shown + " times");

        Sdk4Unity.showVideo(activity, "2");
        Dialog video = ShadowDialog.getLatestDialog();
        System.out.println("showVideo(\"2\"): placeholder \"" + ((TextView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getText() + "\" playing; closing it");
        video.dismiss();
        unityMessages();

        Sdk4Unity.showExitDialog(activity, "Quit?");
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("showExitDialog: \"" + shadowOf(exit).getMessage() + "\" with \""
                + exit.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "\" and \""
                + exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "\"; pressing cancel");
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println("  the game is " + (activity.isFinishing() ? "finishing" : "still running"));

        Sdk4Unity.toast("hello");
        System.out.println("toast(\"hello\"): \"" + ShadowToast.getTextOfLatestToast() + "\" on screen");
    }

    @Test
    public void pay() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Pay ==");
        LtPayJoy.setHandleName("GameManager");
        LtPayJoy.onCreate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaymentGpPay")) {
            if (item.msg.startsWith("initPay ")) {
                System.out.println("onCreate: joy_sdk.chg read; " + item.msg + " (no Play billing service here)");
            }
        }
        ShadowLog.clear();

        LtPayJoy.doCharge(1, "order-1");
        System.out.println("doCharge(1, \"order-1\"):");
        unityMessages();
        Thread.sleep(2100); // the SDK drops a second charge that comes within 2 s
        LtPayJoy.offerCharge(2, "order-2");
        System.out.println("offerCharge(2, \"order-2\"):");
        unityMessages();
    }
}
