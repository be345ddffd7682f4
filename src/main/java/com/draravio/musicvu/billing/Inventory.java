package com.draravio.musicvu.billing;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, as found by BillingHelper.queryInventoryAsync.
 */
public class Inventory {

    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    /**
     * Returns the purchase of the given item, or null when that item isn't owned.
     */
    public Purchase getPurchase(String sku) {
        return purchases.get(sku);
    }

    /**
     * A later purchase of the same sku replaces the earlier one, so each sku has at most one
     * purchase.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }
}
