/*
 * Runs one purchase flow on a billing helper that the caller installs through setCallBack before
 * starting this activity. onCreate reads point, productId, payStr, price and ItemType from the
 * launching intent and starts either a subscription or a one-time purchase flow. The helper's
 * outcome comes back through onActivityResult into mPurchaseFinishedListener. A failed purchase
 * logs status 0, reports code 2 to the callback and finishes. A successful one is consumed first,
 * and only a successful consume logs status 1 and reports code 1. The helper and callback are
 * static, so they stay set until the next setCallBack replaces them.
 */
package com.lorlelio.LtPaySdk2.CheckOut.GpPay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.IabHelper;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.IabResult;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.Purchase;
import com.lorlelio.LtPaySdk2.LtPayCb;
import com.lorlelio.LtPaySdk2.log.LtLog;

public class LtGpPayAct extends Activity {

    /**
     * Request code passed to both launch methods, so handleActivityResult can recognise the
     * purchase result.
     */
    private static final int RC_REQUEST = 10001;
    public static final String TAG = "PaymentGpPay";

    /**
     * Static so the caller can hand over the helper before this activity exists; onCreate
     * dereferences it directly, so setCallBack must come first.
     */
    private static IabHelper mHelper;

    private static LtPayCb paymentCb;

    /**
     * Overwritten in onCreate; an intent without a point extra yields -1.
     */
    private int point = 0;
    private String productId = "";
    private String payStr = "";
    private String price = "";
    private String itemType = "";

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PaymentGpPay"," onActivityResult");
        // The helper gets the first look, and only results it does not claim reach the default
        // Activity handling.
        if (mHelper != null) {
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
                Log.i ("PaymentGpPay"," onActivityResult helper!=null");
                super.onActivityResult(requestCode, resultCode, data);
            } else {
                Log.i("GpPayActivity", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Must be called before this activity is launched; the values replace those of any earlier
     * purchase for all later instances.
     */
    public static void setCallBack(IabHelper myHelper, LtPayCb cb) {
        mHelper = myHelper;
        paymentCb = cb;
    }

    /**
     * Consumption is posted to the UI thread. If the helper is already running an async operation,
     * the activity finishes at once and this path reports no result.
     */
    private void consumeAsync (final Purchase purchase){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.consumeAsync(purchase, mConsumeFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    LtGpPayAct.this.finish();
                }
                Log.d("PaymentGpPay","Purchase:"+purchase.toString());
            }
        });
    }

    /**
     * Invoked by the helper from handleActivityResult with the launch outcome and, on success, the
     * purchase to consume.
     */
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase info) {
            Log.i("PaymentGpPay","result="+result.getResponse()+"|"+result.getMessage());
            // 実行させない場合のエラー.
            if (mHelper == null) {
                finish();
                return;
            }else {

                if (result.isFailure()) {
                    Log.i("PaymentGpPay", " onCreate pay fail ");

                    // Event type 2 with status 0 marks a failed purchase; the consume listener
                    // below sends status 1 after success.
                    LtLog.getInstance(LtGpPayAct.this).sendLog(2, point, price, 0);

                    if (paymentCb != null) {
                        // A null or empty payStr is sent as "", so this callback always receives a
                        // two-element array of point and payload.
                        if(payStr != null && !"".equals(payStr)){
                            paymentCb.LtPayResult(2, new String[]{point + "", payStr});
                        }else {
                            paymentCb.LtPayResult(2, new String[]{point+"", ""});
                        }
                    }
                    finish ();
                }else if (result.isSuccess()) {
                    try {
                        consumeAsync(info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        finish();
                    }
                }
            }
        }
    };

    /**
     * Reports only when the consume succeeded; a failed consume closes the activity without
     * calling paymentCb.
     */
    private IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            if (result.isSuccess()) {
                try {
                    Log.i("PaymentGpPay", " onCreate pay success ");
                    LtLog.getInstance(LtGpPayAct.this).sendLog(2, point, price, 1);

                    if (paymentCb != null){
                        if(payStr != null && !"".equals(payStr)){
                            paymentCb.LtPayResult(1, new String[]{point + "", payStr});
                        }else {
                            paymentCb.LtPayResult(1, new String[]{point+"", ""});
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    finish();
                }
            }
            // Runs for every consume outcome, so the activity always closes here.
            finish();
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i("PaymentGpPay","onCreate");

        Intent intent = getIntent ();
        if(intent!=null){
            point = intent.getIntExtra("point",-1);
            productId = intent.getStringExtra("productId");
            payStr = intent.getStringExtra("payStr");
            price = intent.getStringExtra("price");
            itemType = intent.getStringExtra("ItemType");
            Log.i("PaymentGpPay","payment ---->"+point+"<>"+productId+"<>"+payStr+"<>"+ price+"<>"+ itemType);

        }

        try {
            // "subs" selects the subscription flow, and any other value, including "inapp", the
            // one-time flow; a null ItemType throws here and is handled by the catch as a failure.
            if(itemType.equals("subs"))// 订阅
                mHelper.launchSubscriptionPurchaseFlow(this,productId, RC_REQUEST, mPurchaseFinishedListener,"");
            else
                mHelper.launchPurchaseFlow(this, productId, RC_REQUEST, mPurchaseFinishedListener,"");

        }catch (Exception e){
            e.printStackTrace();
            if (paymentCb != null) {
                // Launch errors report code 2 with payStr as read from the intent, which may be
                // null, whereas the listeners substitute "".
                paymentCb.LtPayResult(2, new String[]{point+"", payStr});
            }
            finish();
        }

    }

}
