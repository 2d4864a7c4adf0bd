package com.synotor.moneyquiz.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Play billing helper's Inventory: what an inventory query found, the listed
 * products and the owned purchases. The stand-in billing service records no purchase for anyone,
 * so an inventory never owns anything.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<>();

    Inventory() { }

    void addSkuDetails(String sku, SkuDetails details) {
        mSkuMap.put(sku, details);
    }

    /** Null when the product was not listed. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Nothing is owned, see the class comment. */
    public boolean hasPurchase(String sku) {
        return false;
    }

    /** Nothing is owned, see the class comment. */
    public Purchase getPurchase(String sku) {
        return null;
    }
}
