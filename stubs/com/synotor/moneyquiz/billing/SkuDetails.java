package com.synotor.moneyquiz.billing;

/**
 * Stand-in for the Play billing helper's SkuDetails: a product the billing service lists. The
 * stand-in service publishes no prices, so the price is empty and the app shows its own defaults.
 */
public class SkuDetails {
    String mSku;
    String mPrice;

    /**
     * Given directly, where the Play class parses JSON.
     */
    SkuDetails(String sku, String price) {
        mSku = sku;
        mPrice = price;
    }

    public String getPrice() { return mPrice; }
    public String toString() { return "SkuDetails: " + mSku + " price '" + mPrice + "'"; }
}
