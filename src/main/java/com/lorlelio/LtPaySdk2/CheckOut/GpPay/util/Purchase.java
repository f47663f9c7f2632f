/*
 * Parses one purchase data JSON into its SKU and purchase token, keeping the raw JSON and the item
 * type for toString.
 */
package com.lorlelio.LtPaySdk2.CheckOut.GpPay.util;

import org.json.JSONException;
import org.json.JSONObject;

/** An owned item, from the purchase data JSON that the billing service returns. */
public class Purchase {

    final String itemType;
    final String token;
    private final String sku;
    private final String json;

    Purchase(String itemType, String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        this.itemType = itemType;
        this.json = json;
        // getString throws JSONException when a key is missing or null, so no Purchase is built
        // without both fields.
        sku = o.getString("productId");
        token = o.getString("purchaseToken");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase(" + itemType + "): " + json;
    }
}
