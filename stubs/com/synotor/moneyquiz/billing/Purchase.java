package com.synotor.moneyquiz.billing;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Play billing helper's Purchase: a purchase read from the purchase data JSON
 * that the billing service signed. IabHelper only builds one after the signature verified.
 */
public class Purchase {
    String mSku;

    Purchase(String purchaseData) throws JSONException {
        // Reads only productId, unlike the Play class.
        mSku = new JSONObject(purchaseData).getString("productId");
    }

    public String getSku() { return mSku; }
}
