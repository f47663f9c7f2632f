/*
 * Calls the static methods a Unity game's scripts use, under Robolectric, and prints what reaches
 * the screen and Unity. game() initialises Sdk4Unity with a handle name and then works through a
 * banner, ten interstitial attempts, a video placeholder, an exit dialog and a toast. pay() binds
 * PlayBilling as the device's billing service and calls LtPayJoy.onCreate. It waits for the
 * inventory query in the "PaymentGpPay" log, then runs two charges more than 2 s apart, each
 * through payScreens. Messages sent to Unity are read from the "Unity" log tag by unityMessages.
 */
package com.norvofen;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorlelio.LtPaySdk2.CheckOut.GpPay.LtGpPayAct;
import com.lorlelio.LtPaySdk2.LtPayJoy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.billing.PlayBilling;

import static org.robolectric.Shadows.shadowOf;

/** The Unity game's part: the static calls its scripts make, and what reaches Unity and the screen. */
@RunWith(RobolectricTestRunner.class)
public class UnityGameExample {

    /**
     * Idles the main looper first so that posted messages are logged. It prints them and then
     * clears the log, so each call shows only what arrived since the previous call.
     */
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
        // The banner is found as the first child of the content view's first child and cast to
        // TextView; its layout size is printed in pixels.
        View banner = ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        System.out.println("showBanner(\"0\"): banner \"" + ((TextView) banner).getText() + "\" shown, "
                + banner.getLayoutParams().width + "x" + banner.getLayoutParams().height + " px at the bottom centre");
        Sdk4Unity.closeBannerAd(activity);
        // Closing is checked on the banner's parent overlay, which counts as hidden only when it
        // is GONE.
        System.out.println("closeBannerAd: overlay " + (((View) banner.getParent()).getVisibility() == View.GONE ? "hidden" : "visible"));

        int shown = 0;
        // A new latest dialog after the call means the interstitial showed. Dismissing it keeps
        // the next comparison fair, so shown ends between 0 and 10.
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
        // The placeholder's text is read from the first child of the dialog's content view.
        System.out.println("showVideo(\"2\"): placeholder \"" + ((TextView) ((ViewGroup) video.findViewById(android.R.id.content)).getChildAt(0)).getText() + "\" playing; closing it");
        video.dismiss();
        unityMessages();

        Sdk4Unity.showExitDialog(activity, "Quit?");
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        System.out.println("showExitDialog: \"" + shadowOf(exit).getMessage() + "\" with \""
                + exit.getButton(DialogInterface.BUTTON_POSITIVE).getText() + "\" and \""
                + exit.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "\"; pressing cancel");
        // After cancel is pressed, the activity's isFinishing tells whether the game keeps
        // running.
        exit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        System.out.println("  the game is " + (activity.isFinishing() ? "finishing" : "still running"));

        Sdk4Unity.toast("hello");
        System.out.println("toast(\"hello\"): \"" + ShadowToast.getTextOfLatestToast() + "\" on screen");
    }

    /** Opens the pay screen that the charge started and answers Play's purchase screen as the store does. */
    static void payScreens(Activity game) {
        // The pay screen is built from the intent the charge started from the game activity, and
        // its productId and ItemType extras are printed.
        LtGpPayAct pay = Robolectric.buildActivity(LtGpPayAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
        System.out.println("  pay screen: " + pay.getIntent().getStringExtra("productId") + " ("
                + pay.getIntent().getStringExtra("ItemType") + "), Play's purchase screen started");
        // The pay screen launches Play's purchase screen through an IntentSender. The saved intent
        // of that sender's PendingIntent is used as the purchase screen's answer.
        ShadowActivity.IntentSenderRequest request = shadowOf(pay).getLastIntentSenderRequest();
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // A RESPONSE_CODE of 0 is Play Billing's OK code. Any other value, including the default 6
        // when the extra is missing, counts as not paid.
        boolean paid = answer.getIntExtra("RESPONSE_CODE", 6) == 0;
        System.out.println("  purchase screen: " + (paid ? "paid" : "cancelled (the billing stand-in answers unpaid)"));
        // Hands the answer back under the request code the pay screen used, with RESULT_OK or
        // RESULT_CANCELED to match.
        shadowOf(pay).callOnActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        System.out.println("  pay screen " + (pay.isFinishing() ? "closed" : "still open"));
    }

    @Test
    public void pay() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        System.out.println("== Pay ==");
        // The device's Play Store: the billing stand-in, bound as the billing service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBilling"), new PlayBilling(activity));
        // The handle name is set before onCreate, which then starts billing setup.
        LtPayJoy.setHandleName("GameManager");
        LtPayJoy.onCreate(activity);
        // Billing sets up, then queries what the player owns; a charge waits for that query.
        for (int i = 0; i < 500 && ShadowLog.getLogsForTag("PaymentGpPay").stream()
                .noneMatch(item -> item.msg.startsWith("Query inventory")); i++) {
            // Polls at most 500 times, 10 ms apart (about 5 s), idling the main looper so that
            // setup callbacks can run.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("onCreate: joy_sdk.chg read");
        // Only the "initPay " and "Query inventory" lines are printed; clearing afterwards keeps
        // them out of the charges' output.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PaymentGpPay")) {
            if (item.msg.startsWith("initPay ") || item.msg.startsWith("Query inventory")) {
                System.out.println("  " + item.msg);
            }
        }
        ShadowLog.clear();

        LtPayJoy.doCharge(1, "order-1");
        System.out.println("doCharge(1, \"order-1\"):");
        payScreens(activity);
        unityMessages();
        Thread.sleep(2100); // the SDK drops a second charge that comes within 2 s
        // This second charge comes more than 2 s after the first, so it is not dropped.
        LtPayJoy.offerCharge(2, "order-2");
        System.out.println("offerCharge(2, \"order-2\"):");
        payScreens(activity);
        unityMessages();
    }
}
