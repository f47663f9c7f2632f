/*
 * Drives the Play Store billing service through its binder: startSetup binds it and checks
 * support, and every other operation needs that to have succeeded, since start throws
 * IllegalStateException while service is null. Each operation claims the single operation slot in
 * start and frees it in end. A purchase frees it in handleActivityResult, which the activity must
 * feed its results to. Inventory queries and consumes free it on the main thread, after a worker
 * thread has made the blocking service calls.
 */
package com.lorlelio.LtPaySdk2.CheckOut.GpPay.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.util.ArrayList;

/**
 * Google Play in-app billing (API version 3) over the Play Store's billing service. One operation
 * runs at a time; listeners are called on the main thread, after that operation is cleared, so a
 * listener may start the next one.
 */
public class IabHelper {

    /**
     * Response codes as the billing service returns them; the helper also uses ERROR and
     * BILLING_UNAVAILABLE for failures it detects itself.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

    /**
     * Item types passed to the service; purchases keep theirs so later calls know whether an item
     * was a subscription.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    private static final int API_VERSION = 3;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** Thrown when an operation is asked for while another one is still running. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until setup connects with in-app support, and reset to null on any setup failure or
     * disconnect.
     */
    private IInAppBillingService service;
    /**
     * Set during setup; when false, subscription purchases fail without asking the service.
     */
    private boolean subscriptionsSupported;
    /**
     * Read and written only inside the synchronized start and end, so two threads can't both claim
     * the slot.
     */
    private String operation; // the running operation, null when none
    private boolean debug = false;
    private String tag = "IabHelper";

    /**
     * The pending purchase, kept between launch and handleActivityResult; a non-null
     * purchaseListener means one is waiting for its result.
     */
    private int purchaseRequestCode;
    private String purchaseItemType;
    private OnIabPurchaseFinishedListener purchaseListener;

    /** The key would verify purchase signatures; no caller asks for that check. */
    public IabHelper(Context ctx, String base64PublicKey) {
        // Keeps the application context, so the helper never holds an Activity.
        context = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable, String tag) {
        debug = enable;
        this.tag = tag;
    }

    private void logDebug(String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }

    /** Binds the billing service; the listener is called once, with success only when in-app billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The service calls these on the main thread, so the setup listener runs there too.
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // A null binder counts as billing unavailable, without any call to the
                    // service.
                    int response = service == null ? BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
                            : service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        // Subscription support is checked only after in-app support is confirmed.
                        subscriptionsSupported = service.isBillingSupported(API_VERSION, context.getPackageName(),
                                ITEM_TYPE_SUBS) == BILLING_RESPONSE_RESULT_OK;
                        result = new IabResult(response, "setup successful");
                    } else {
                        // Clearing service makes every later operation fail in start instead of
                        // calling a service that can't bill.
                        service = null;
                        result = new IabResult(response, "billing unavailable");
                    }
                } catch (Exception e) {
                    service = null;
                    result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable");
                }
                logDebug("setup: " + result);
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // After a disconnect, later operations throw IllegalStateException until setup
                // runs again.
                service = null;
            }
        };
        // The package is set so the intent binds to the Play Store's service only.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // Binding failed, so no connection callback will come; the listener is told at once, on
        // the caller's thread.
        if (!bound) {
            logDebug("setup: no billing service");
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "billing unavailable"));
        }
    }

    /**
     * Not set up is checked before busy, e.g. buying x during a query fails with "can't buy x
     * while refresh inventory is running".
     */
    private synchronized void start(String op) throws IabAsyncInProgressException {
        if (service == null) {
            throw new IllegalStateException("billing is not set up, can't " + op);
        }
        if (operation != null) {
            throw new IabAsyncInProgressException("can't " + op + " while " + operation + " is running");
        }
        operation = op;
    }

    private synchronized void end() {
        operation = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        launch(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /** Asks the service for the buy screen and starts it; the result comes back through handleActivityResult. */
    private void launch(Activity act, String sku, String itemType, int requestCode,
                        OnIabPurchaseFinishedListener listener, String extraData)
            throws IabAsyncInProgressException {
        // The slot is claimed before any check, so every path below either keeps it for
        // handleActivityResult or ends it before calling the listener.
        start("buy " + sku);
        int response;
        try {
            if (ITEM_TYPE_SUBS.equals(itemType) && !subscriptionsSupported) {
                response = BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            } else {
                Bundle buy = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
                // A missing response code counts as an error.
                response = buy.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
                if (response == BILLING_RESPONSE_RESULT_OK) {
                    // Stored before the screen starts, so handleActivityResult can match the
                    // result to this purchase.
                    purchaseRequestCode = requestCode;
                    purchaseItemType = itemType;
                    purchaseListener = listener;
                    PendingIntent screen = buy.getParcelable("BUY_INTENT");
                    logDebug("buy " + sku + ": starting the purchase screen");
                    act.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    // Returns with the slot still claimed; only handleActivityResult frees it.
                    return;
                }
            }
        } catch (Exception e) {
            // Clearing the listener makes any late result for this request code go unmatched.
            purchaseListener = null;
            response = BILLING_RESPONSE_RESULT_ERROR;
        }
        end();
        // Failures reach the listener at once, on the caller's thread, with no purchase.
        listener.onIabPurchaseFinished(new IabResult(response, "unable to buy " + sku), null);
    }

    /** Returns false when the result is not the running purchase's; otherwise calls its listener. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A false return lets the activity handle results that are not this purchase's.
        if (purchaseListener == null || requestCode != purchaseRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = purchaseListener;
        // The pending state is cleared before the listener runs, so the listener may start the
        // next operation.
        purchaseListener = null;
        end();
        // Missing data counts as an error, while a missing response code counts as OK, so the
        // result code and the purchase JSON decide.
        int response = data == null ? BILLING_RESPONSE_RESULT_ERROR
                : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        String json = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        Purchase purchase = null;
        // A purchase comes out only when the screen returned RESULT_OK, the service said OK and
        // purchase JSON is present; JSON that fails to parse turns into an error.
        if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK && json != null) {
            try {
                purchase = new Purchase(purchaseItemType, json);
            } catch (JSONException e) {
                response = BILLING_RESPONSE_RESULT_ERROR;
            }
        } else if (response == BILLING_RESPONSE_RESULT_OK) {
            response = resultCode == Activity.RESULT_CANCELED ? BILLING_RESPONSE_RESULT_USER_CANCELED
                    : BILLING_RESPONSE_RESULT_ERROR;
        }
        IabResult result = new IabResult(response, purchase != null ? "purchase successful" : "purchase failed");
        logDebug("purchase: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    /** Lists the owned in-app items; subscriptions are not queried. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        start("refresh inventory");
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "inventory refreshed");
                try {
                    String continuation = null;
                    // The owned items come in pages; each answer's continuation token fetches the
                    // next page, and a null or empty token ends the loop.
                    do {
                        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, continuation);
                        int response = owned.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_ERROR);
                        // A failing page ends the loop, and the items from earlier pages stay in
                        // the inventory.
                        if (response != BILLING_RESPONSE_RESULT_OK) {
                            result = new IabResult(response, "inventory query failed");
                            break;
                        }
                        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                        for (int i = 0; data != null && i < data.size(); i++) {
                            inventory.add(new Purchase(ITEM_TYPE_INAPP, data.get(i)));
                        }
                        continuation = owned.getString("INAPP_CONTINUATION_TOKEN");
                    } while (continuation != null && continuation.length() > 0);
                } catch (Exception e) {
                    result = new IabResult(BILLING_RESPONSE_RESULT_ERROR, "inventory query failed: " + e);
                }
                final IabResult done = result;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The slot is freed on the main thread just before the listener, which
                        // gets the inventory even on failure, possibly partly filled.
                        end();
                        listener.onQueryInventoryFinished(done, inventory);
                    }
                });
            }
        }).start();
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        start("consume " + purchase.getSku());
        new Thread(new Runnable() {
            @Override
            public void run() {
                int response;
                try {
                    // The purchase's token names the purchase to consume; the service's return
                    // value becomes the result code.
                    response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.token);
                } catch (Exception e) {
                    response = BILLING_RESPONSE_RESULT_ERROR;
                }
                final IabResult result = new IabResult(response,
                        response == BILLING_RESPONSE_RESULT_OK ? "consumed" : "consume failed");
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Ending before the listener runs lets it consume the next purchase
                        // straight away.
                        end();
                        logDebug("consume " + purchase.getSku() + ": " + result);
                        listener.onConsumeFinished(purchase, result);
                    }
                });
            }
        }).start();
    }
}
