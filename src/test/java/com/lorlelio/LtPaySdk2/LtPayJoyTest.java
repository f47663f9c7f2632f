package com.lorlelio.LtPaySdk2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import com.lorlelio.LtPaySdk2.CheckOut.GpPay.LtGpPayAct;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.LtPayGp;
import com.lorlelio.LtPaySdk2.biz.LtPayBiz;
import com.lorlelio.LtPaySdk2.models.LtChageDatas;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.billing.PlayBilling;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game's pay calls, as its scripts make them, and what reaches Unity. */
@RunWith(RobolectricTestRunner.class)
public class LtPayJoyTest {

    private Activity game;

    @Before
    public void setUp() throws Exception {
        // The SDK's statics outlive a test: start each one as a fresh process would.
        set(LtPayJoy.class, null, "mGameActivity", null);
        set(LtPayJoy.class, null, "mResultCb", null);
        set(LtPayBiz.class, null, "instance", null);
        set(LtChageDatas.class, null, "instance", null);
        LtPayGp.isQuery = true; // no endless 20-s poll thread here; the refresh test sends its tick itself
        game = Robolectric.buildActivity(Activity.class).setup().get();
        // Results go to the object named Game, which is why toUnity expects the
        // "Game.handleResult" prefix.
        LtPayJoy.setHandleName("Game");
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void set(Class<?> c, Object on, String name, Object value) throws Exception {
        field(c, name).set(on, value);
    }

    /**
     * Looks the field up on the object's runtime class, so only fields declared by that exact
     * class are found, not inherited ones.
     */
    private static Object get(Object on, String name) throws Exception {
        return field(on.getClass(), name).get(on);
    }

    private PlayBilling playBilling() {
        PlayBilling billing = new PlayBilling(game);
        shadowOf(game.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "PlayBilling"), billing);
        return billing;
    }

    /** Runs onCreate and lets billing set up, including its first inventory query. */
    private void onCreate() throws Exception {
        LtPayJoy.onCreate(game);
        shadowOf(Looper.getMainLooper()).idle();
        Object helper = get(get(LtPayBiz.getInstance(), "ltPayImp"), "mHelper");
        // Polls for about five seconds for the helper's operation to clear, idling the main looper
        // between sleeps.
        for (int i = 0; i < 500 && get(helper, "operation") != null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Lets the billing threads and the main thread run until count messages reached Unity. */
    private static List<String> unity(int count) throws InterruptedException {
        // Rebuilds the list from the whole Unity log on each turn and stops at count messages or
        // after about five seconds. Clearing the log afterwards means the next call sees only new
        // messages.
        List<String> got = new ArrayList<>();
        for (int i = 0; i < 500 && got.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            got.clear();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
                got.add(item.msg);
            }
        }
        ShadowLog.clear();
        return got;
    }

    private static List<String> toUnity(String result) {
        return asList("Game.handleResult(" + result + ")", "JavaInterface.handleResult(" + result + ")");
    }

    /** Opens the pay screen the charge started and gives it the answer of Play's purchase screen. */
    private LtGpPayAct buyOnPlayScreen() {
        // The charge started LtGpPayAct; building it from that intent runs the purchase flow,
        // which launches Play's screen through an IntentSender.
        LtGpPayAct pay = Robolectric.buildActivity(LtGpPayAct.class, shadowOf(game).getNextStartedActivity()).setup().get();
        ShadowActivity.IntentSenderRequest request = shadowOf(pay).getLastIntentSenderRequest();
        Intent answer = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // RESPONSE_CODE 0 maps to RESULT_OK; any other value, including the default 6 when the
        // extra is missing, maps to RESULT_CANCELED.
        int resultCode = answer.getIntExtra("RESPONSE_CODE", 6) == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED;
        shadowOf(pay).callOnActivityResult(request.requestCode, resultCode, answer);
        return pay;
    }

    @Test
    public void withoutBillingSetupFailsAndChargeReportsCode2() throws Exception {
        LtPayJoy.onCreate(game);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowLog.getLogsForTag("PaymentGpPay").stream().anyMatch(l -> l.msg.equals("initPay failed")));
        ShadowLog.clear();

        // A charge without billing set up reports code 2 with type 1 and the order id.
        LtPayJoy.doCharge(1, "order-1");
        assertEquals(toUnity("2,1,order-1"), unity(2));
    }

    @Test
    public void configWithoutChannelOrGpKeyShowsItsAlert() throws Exception {
        String[][] cases = {{"channel", "请确认配置文件Channel值"}, {"gpKey", "请检查配置文件的gpKey值"}};
        for (String[] c : cases) {
            // setUp runs again for each case, so the field nulled in the previous case does not
            // carry over.
            setUp();
            set(LtChageDatas.class, LtChageDatas.getInstance(game), c[0], null);
            // With one config field nulled, onCreate shows the alert for that field.
            LtPayJoy.onCreate(game);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[1], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }

    @Test
    public void unpaidBuyReportsCode2() throws Exception {
        playBilling();
        onCreate();

        LtPayJoy.doCharge(1, "order-1");
        // No sale was prepared, so the purchase returns unpaid; the pay screen finishes and
        // reports code 2.
        assertTrue(buyOnPlayScreen().isFinishing());
        assertEquals(toUnity("2,1,order-1"), unity(2));
    }

    @Test
    public void paidBuyOrSubscriptionIsConsumedAndReportsCode1() throws Exception {
        for (boolean offer : new boolean[]{false, true}) {
            setUp();
            PlayBilling billing = playBilling();
            // After sell, the purchase on Play's screen succeeds.
            billing.sell();
            onCreate();

            if (offer) {
                // offerCharge buys a subscription (subs) and doCharge a one-time item (inapp);
                // both report code 1 with their own type and order.
                LtPayJoy.offerCharge(2, "S-1");
            } else {
                LtPayJoy.doCharge(1, "order-1");
            }
            LtGpPayAct pay = buyOnPlayScreen();
            assertEquals(toUnity(offer ? "1,2,S-1" : "1,1,order-1"), unity(2));
            assertTrue(pay.isFinishing());
            // An empty purchase list shows the purchase was consumed after it was reported.
            assertTrue(billing.getPurchases(3, game.getPackageName(), offer ? "subs" : "inapp", null)
                    .getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
        }
    }

    @Test
    public void withoutNetworkChargeToastsAndReportsCode2() throws Exception {
        LtPayJoy.onCreate(game);
        // Removing the active network after onCreate makes the next charge fail before billing,
        // with a toast and code 2 for type 2.
        shadowOf(game.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);

        LtPayJoy.offerCharge(2, "order-2");
        assertEquals("请检查网络后重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(toUnity("2,2,order-2"), unity(2));
    }

    @Test
    public void ownedPurchaseIsRecoveredAtSetupOnBroadcastAndOnRefresh() throws Exception {
        PlayBilling billing = playBilling();
        billing.sell();
        // The order stored for gold_100 is what a recovered purchase is reported with.
        game.getSharedPreferences("pay_file", Context.MODE_PRIVATE).edit().putString("gold_100", "order-9").commit();

        // Paid while the game never heard of it: found by the inventory query at setup.
        billing.getBuyIntent(3, game.getPackageName(), "gold_100", "inapp", "");
        LtPayJoy.onCreate(game);
        assertEquals(toUnity("1,1,order-9"), unity(2));

        // Each recovery consumes the purchase, so a new one is made before each of the next two
        // paths.
        billing.getBuyIntent(3, game.getPackageName(), "gold_100", "inapp", "");
        // The PURCHASES_UPDATED broadcast triggers another inventory query.
        game.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        assertEquals(toUnity("1,1,order-9"), unity(2));

        billing.getBuyIntent(3, game.getPackageName(), "gold_100", "inapp", "");
        // The refresh handler is a private field of the billing implementation; sending it message
        // 1 runs one query.
        Handler refresh = (Handler) get(get(LtPayBiz.getInstance(), "ltPayImp"), "mHandler");
        refresh.sendEmptyMessage(1); // the 20-second tick
        assertEquals(toUnity("1,1,order-9"), unity(2));
    }
}
