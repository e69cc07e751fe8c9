// Stand-in for the Play billing library, a billing service that is not rebuilt.
// The store behind it: it knows no products, holds no purchases and takes no payment, unless a
// test's own call adds a product, a purchase, or makes it pay.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingStore {
    static final Map<String, String> prices = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();
    static boolean paying;

    public static synchronized void addProduct(String sku, String price) {
        prices.put(sku, price);
    }

    public static synchronized Purchase addPurchase(String sku) {
        Purchase purchase = new Purchase(sku, UUID.randomUUID().toString());
        purchases.add(purchase);
        return purchase;
    }

    public static synchronized void setPaying(boolean paying) {
        BillingStore.paying = paying;
    }

    public static synchronized void reset() {
        prices.clear();
        purchases.clear();
        paying = false;
    }
}
