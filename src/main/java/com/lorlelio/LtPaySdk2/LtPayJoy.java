/*
 * Static entry point for the game. onCreate stores the activity and, the first time only, takes
 * LtPayBiz's callback and initializes charging. doCharge and offerCharge post to that activity's
 * UI thread and report failure code 2 when there is no network; otherwise they pass the point id
 * to LtPayBiz with the last argument false or true. PayStr holds the latest payload given to a
 * payload-taking entry point. getPaymentCb exposes the stored callback to the billing classes.
 */
package com.lorlelio.LtPaySdk2;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.lorlelio.LtPaySdk2.biz.LtPayBiz;
import com.lorlelio.LtPaySdk2.util.LtGetAssetUtil;

public class LtPayJoy {
    /**
     * Null until the runnable posted by onCreate runs; before then doCharge and offerCharge do
     * nothing.
     */
    private static Activity mGameActivity = null;
    /**
     * Set once; a later onCreate updates the activity but neither replaces the callback nor
     * initializes again.
     */
    private static LtPayCb mResultCb;

    public static String cur_pay_version = "2.0.3";
    /**
     * Static and shared, so a doCharge(int) call after doCharge(int, String) reuses the earlier
     * payload.
     */
    public static String PayStr = "";

    private LtPayJoy() {
    }

    public static void setHandleName(String handleName) {
        // Rejects null and "" alike with the same exception.
        if(handleName == null || handleName.equals("")) {
            throw new NullPointerException("handle name is null");
        }
        LtPayBiz.HANDLE_NAME = handleName;
    }
    public static void onCreate(final Activity act) {
        Log.d("PaymentGpPay","初始化init");
        act.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mGameActivity = act;
                if (mResultCb == null) {
                    mResultCb = LtPayBiz.getInstance().unityCb;
                    LtPayBiz.getInstance().initCharge(act);
                }
            }
        });
    }

    public static void doCharge(final int payId) {

        Log.d("PaymentGpPay","费用"+payId);

        if (mGameActivity != null)
            mGameActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if(!LtGetAssetUtil.IsHaveInternets(mGameActivity)){
                        // 没网络
                        Toast.makeText(mGameActivity,
                                "请检查网络后重试！", Toast.LENGTH_SHORT).show();
                        Log.e("PaymentGpPay","doCharge:"+LtGetAssetUtil.IsHaveInternets(mGameActivity));
                        // With no network, failure code 2 is reported at once with the current
                        // PayStr, and LtPayBiz is not called.
                        mResultCb.LtPayResult(2, new String[]{payId + "", PayStr});
                        return;
                    }


                    // The last argument is false here and true in offerCharge; that is the only
                    // difference between the two paths.
                    LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb, payId, false);
                }
            });
    }

    public static void doCharge(final int payId, String payStr) {

        Log.d("PaymentGpPay","费用"+payId+payStr);

        // Set before delegating, because the posted runnable reads PayStr only when it runs.
        PayStr = payStr;
        doCharge(payId);

    }

    public static void offerCharge(final int payId, String payStr) {

        // Stored before the activity check, so the payload is kept even when nothing else happens.
        PayStr = payStr;

       if (mGameActivity != null)
       mGameActivity.runOnUiThread(new Runnable() {
           @Override
           public void run() {

               if(!LtGetAssetUtil.IsHaveInternets(mGameActivity)){
                   // 没网络
                   Toast.makeText(mGameActivity,
                           "请检查网络后重试！", Toast.LENGTH_SHORT).show();
                   Log.e("PaymentGpPay","doCharge:"+LtGetAssetUtil.IsHaveInternets(mGameActivity));
                   mResultCb.LtPayResult(2, new String[]{payId + "", PayStr});
                   return;
               }


               LtPayBiz.getInstance().doCharge(mGameActivity, mResultCb, payId, true);
           }
       });
    }

    public static LtPayCb getPaymentCb(){
        return mResultCb;
    }
}
