// Stand-in for the Play Store's billing service (the binder it hands out), in process. It answers
// unpaid: a buy's purchase screen ends cancelled. Only a test's own call to sell() makes later buys
// paid; the buyer then owns the item until it is consumed. Purchase data is not signed.
package standin.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class PlayBilling extends IInAppBillingService.Stub {

    private final Context context;
    private boolean selling = false;
    private final Map<String, String[]> owned = new LinkedHashMap<>(); // token -> {type, sku, purchase JSON}

    public PlayBilling(Context context) {
        this.context = context;
    }

    /** For tests only: from now on a buy is paid. */
    public synchronized void sell() {
        selling = true;
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return apiVersion == 3 && ("inapp".equals(type) || "subs".equals(type)) ? 0 : 3;
    }

    /** The buy screen (BUY_INTENT) carries the result it will give: cancelled, or the paid purchase. */
    @Override
    public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
        Bundle bundle = new Bundle();
        if (sku == null || sku.isEmpty()) {
            bundle.putInt("RESPONSE_CODE", 4);
            return bundle;
        }
        for (String[] item : owned.values()) {
            if (item[1].equals(sku)) {
                bundle.putInt("RESPONSE_CODE", 7);
                return bundle;
            }
        }
        Intent screen = new Intent("standin.billing.BUY").setPackage(packageName);
        if (selling) {
            String token = UUID.randomUUID().toString();
            String json;
            try {
                json = new JSONObject().put("packageName", packageName).put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                        .put("developerPayload", payload).put("purchaseToken", token).toString();
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
            // The item is owned as soon as the intent is made, unlike Play, which records it only
            // once the purchase completes.
            owned.put(token, new String[]{type, sku, json});
            screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json);
        } else {
            screen.putExtra("RESPONSE_CODE", 1);
        }
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        return bundle;
    }

    /**
     * Unlike Play, this gives no INAPP_PURCHASE_ITEM_LIST or INAPP_DATA_SIGNATURE_LIST and ignores
     * continuationToken.
     */
    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<>();
        for (String[] item : owned.values()) {
            if (item[0].equals(type)) {
                data.add(item[2]);
            }
        }
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", 0);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return bundle;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return owned.remove(purchaseToken) != null ? 0 : 8;
    }
}
