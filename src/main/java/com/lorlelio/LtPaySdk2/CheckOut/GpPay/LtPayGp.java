/*
 * Runs in-app purchases for the SDK through the billing helper. initPay builds the helper from the
 * configured key, records the setup outcome in initStatus, registers for purchase-update
 * broadcasts and queries owned purchases. Pay maps a point id to a product through the charge item
 * list, saves the payload per product in the "pay_file" preferences and launches LtGpPayAct with
 * this helper and LtPayJoy's callback. Owned purchases found by inventory queries are consumed;
 * these queries are triggered by setup, by broadcasts and by a 20-second polling thread. The
 * consume listener then looks up the saved payload and point again to report the result.
 */
package com.lorlelio.LtPaySdk2.CheckOut.GpPay;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.lorlelio.LtPaySdk2.Adapter.LtPayImp;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.IabBroadcastReceiver;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.IabHelper;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.IabResult;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.Inventory;
import com.lorlelio.LtPaySdk2.CheckOut.GpPay.util.Purchase;
import com.lorlelio.LtPaySdk2.LtPayJoy;
import com.lorlelio.LtPaySdk2.log.LtLog;
import com.lorlelio.LtPaySdk2.models.LtChageDatas;
import com.lorlelio.LtPaySdk2.util.LtGetAssetUtil;

import java.util.ArrayList;
import java.util.List;

public class LtPayGp extends LtPayImp implements IabBroadcastReceiver.IabBroadcastListener{

    public static final String TAG = "PaymentGpPay";

    /**
     * Activity from initPay, used for UI-thread posts, preferences and receiver registration;
     * initPay must therefore run before Pay or any consume callback.
     */
    private Activity mAct = null;
    private IabHelper mHelper;
    private String base64EncodedPublicKey;
    /**
     * Pay launches a purchase only when this equals 2; while setup is pending (0) or has failed
     * (1), it reports failure at once.
     */
    private int initStatus = 0; // 0:未开始，1:失败，2:成功
    /**
     * Charge items from the configuration; point_id and productId link an SDK point to a store
     * product in both directions.
     */
    private ArrayList<LtChageDatas.ChargeItem> itemList = null;

    private static final int REFRESH_PAY = 1;
    /**
     * Set once the polling thread starts and never reset, so later query calls do nothing.
     */
    public static boolean isQuery = false;
    private synchronized void query() {
        if (isQuery == false) {
            isQuery = true;
            // Loops forever; each 20000 ms tick posts REFRESH_PAY to mHandler, so the inventory
            // query runs on the handler's thread rather than on this one.
            new Thread() {
                @Override
                public void run() {
                    // 每20秒刷新一次库存
                    while (true) {
                        try {

                            sleep(20000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        mHandler.sendEmptyMessage(REFRESH_PAY);
                    }
                }
            }.start();
        }

    }

    /**
     * Posted to the UI thread; helper errors such as an operation already in progress are only
     * logged, and the purchase stays owned until a later inventory query consumes it.
     */
    private void consumeAsync (final Purchase info){
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    mHelper.consumeAsync(info, mConsumeFinishedListener);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Debounce flag: a Pay call within about 2 seconds of an accepted one returns immediately
     * without any callback.
     */
    private boolean isPay = false;

    @Override
    public void Pay(final Activity act, Object... args) {

        if(!isPay)
            isPay = true;
        else
            return;

        new Thread(){
            @Override
            public void run() {
                try {
                    sleep(2000);
                    isPay = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();

        String productId = "";
        String payStr = "";
        String price = "";

        if(args != null) {
            // args[0] is the point id, args[1] the payload, and the last argument a Boolean
            // choosing a subscription.
            int point = Integer.parseInt(String.valueOf(args[0]));
            try {
                // If no item matches, productId and price stay "", and the launch still goes ahead
                // with the empty product id.
                for(int i=0;i<itemList.size();i++){
                    if(point == Integer.parseInt(itemList.get(i).point_id)){
                            productId = itemList.get(i).productId;
                            price = itemList.get(i).price;
                        break;
                    }
                }

                payStr = String.valueOf(args[1]);

                boolean isSubs = (boolean) args[args.length-1];
                Log.d(TAG, "初始化" + productId + " " + payStr +" "+isSubs);
                // Saves the payload under the product id, because the consume listener only gets
                // the purchase's SKU and may run later from an inventory query; only a non-empty
                // payload that differs from the stored one is written.
                SharedPreferences sp = act.getSharedPreferences("pay_file",act.MODE_PRIVATE);
                String oldPayStr = sp.getString(productId,"");
                if(("".equals(oldPayStr) || !payStr.equals(oldPayStr)) && !"".equals(payStr)){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString(productId,payStr);
                    editor.commit();
                }

                // Needs a successful setup; otherwise failure code 2 is reported with the point
                // and payload.
                if(mHelper!=null && this.initStatus == 2){


                    // LtGpPayAct reads the helper and callback from static fields, so they must be
                    // set before the activity is started.
                    LtGpPayAct.setCallBack(mHelper, LtPayJoy.getPaymentCb());
                    // Starts polling on the first Pay that gets past setup; later calls find
                    // isQuery already set.
                    query();
                    Intent intent = new Intent(act, LtGpPayAct.class);
                    if(isSubs) {
                        intent.putExtra("ItemType", "subs");
                    }else
                        intent.putExtra("ItemType", "inapp");

                    intent.putExtra("point", point);
                    intent.putExtra("productId", productId);
                    intent.putExtra("payStr", payStr);
                    intent.putExtra("price", price);

                    act.startActivity(intent);

                }else {

                    if (LtPayJoy.getPaymentCb() != null) {
                        LtPayJoy.getPaymentCb().LtPayResult(2, new String[]{point + "", payStr});
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
                LtPayJoy.getPaymentCb().LtPayResult(2, new String[]{point + "", payStr});
            }
        }
    }

    @Override
    public boolean initPay(Activity act) {
        Log.i("PaymentGpPay","initPay");

        mAct = act;
        base64EncodedPublicKey = LtChageDatas.getInstance(act).getGpKey();
        itemList = LtChageDatas.getInstance(act).getItemList();

        // Setup runs on the UI thread, and initPay returns true before it finishes, so initStatus
        // can still be 0 when Pay is first called.
        mAct.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(base64EncodedPublicKey!=null && !"".equals(base64EncodedPublicKey)){


                    mHelper = new IabHelper(mAct, base64EncodedPublicKey);

                    mHelper.enableDebugLogging(true,TAG);


                    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener ()
                    {

                        @Override
                        public void onIabSetupFinished(IabResult result)
                        {
                            if (!result.isSuccess()) {

                                // Oh noes, there was a problem.

                                Log.i("PaymentGpPay","initPay failed");
                                // On failure mHelper stays non-null but initStatus is 1, so every
                                // later Pay reports failure.
                                initStatus = 1;
                                return;

                            }else if (mHelper != null){

                                Log.i("PaymentGpPay","initPay success");
                                initStatus = 2;
                                // Purchase-update broadcasts call receivedBroadcast, which reruns
                                // the inventory query.
                                IabBroadcastReceiver broadcastReceiver = new IabBroadcastReceiver(LtPayGp.this);
                                IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                                mAct.registerReceiver(broadcastReceiver, broadcastFilter);
                                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                                try {
                                    // Consumes anything still owned from earlier purchases that
                                    // were never consumed.
                                    mHelper.queryInventoryAsync(mGotInventoryListener);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }else {

                    // With no key, no helper is created and initStatus stays 0, so Pay reports
                    // failure.
                    LtGetAssetUtil.getInstance().showAlertDialog(act,"请检查配置文件的gpKey值");
                }
            }
        });

        return true;
    }

    @Override
    public void receivedBroadcast() {

        // A query already in progress makes this throw; the exception is only logged, and the next
        // poll tries again.
        try {
            if(mHelper != null)
                mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
    }

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            //check if anything went wrong
            if (mHelper == null)
                return;
            if (result.isFailure()) {
                Log.i(TAG, "Failed to query inventory: " + result);
                return;
            }else {
                Log.i(TAG, "Query inventory was successful.");
                // Every owned purchase returned here is consumed, and each is reported through
                // mConsumeFinishedListener.
                final List<Purchase> purchases = inventory.getAllPurchases();
                Log.d(TAG, "mpurchases: " + purchases.toString());
                if (purchases != null && !purchases.isEmpty()) {
                    // The background thread only loops; each consumeAsync posts its work back to
                    // the UI thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (Purchase info : purchases) {
                                    consumeAsync(info);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }
            }
        }
    };

    /**
     * Handles consumes started by inventory queries; purchases launched through LtGpPayAct are
     * consumed by that activity's own listener.
     */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        @Override
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.i(TAG, "Consumption finished. Purchase: " + purchase
                    + ", result: " + result);
            // 実行させない場合のエラー.
            if (mHelper == null)
                return;
            try {
                String productId = purchase.getSku();

                SharedPreferences sp = mAct.getSharedPreferences("pay_file",mAct.MODE_PRIVATE);

                // The payload Pay saved for this SKU, or "" if none was stored.
                String payStr = sp.getString(productId,"");

                int pointID = 0;
                String price = "";

                // Reverse lookup from SKU to point id and price; with no match, pointID stays 0
                // and price "".
                for(int i=0;i<itemList.size();i++){

                    if(productId.equals(itemList.get(i).productId)){
                        pointID = Integer.parseInt(itemList.get(i).point_id);
                        price = itemList.get(i).price;
                        break;
                    }
                }
                // Success logs event 2 with status 1 and reports code 1; failure reports code 2
                // without logging.
                if (result.isSuccess()) {
                    try{
                        LtLog.getInstance(mAct).sendLog(2, pointID, price, 1);
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                    if (LtPayJoy.getPaymentCb() != null){
                        if(!"".equals(payStr)){
                            LtPayJoy.getPaymentCb().LtPayResult(1, new String[]{pointID + "", payStr});

                        }else {
                            LtPayJoy.getPaymentCb().LtPayResult(1, new String[]{pointID+"", ""});

                        }

                    }

                } else if (LtPayJoy.getPaymentCb() != null){

                    if(!"".equals(payStr)){

                        LtPayJoy.getPaymentCb().LtPayResult(2, new String[]{pointID+"", payStr});
                    }else {

                        LtPayJoy.getPaymentCb().LtPayResult(2, new String[]{pointID+"", ""});
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Bound to the thread that constructs this object, which must have a Looper; the polling
     * thread posts REFRESH_PAY here.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH_PAY:
                    try {
                        if (LtPayGp.this.mHelper != null) {
                            LtPayGp.this.mHelper.queryInventoryAsync(mGotInventoryListener);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
        };
    };
}
