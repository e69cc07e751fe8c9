// Stand-in for the Play billing library, a billing service that is not rebuilt.
package com.android.billingclient.api;

import java.util.ArrayList;

/**
 * Unlike the library's Purchase, no purchase state, JSON or signature.
 */
public class Purchase {
    private final String sku;
    private final String purchaseToken;
    boolean acknowledged;

    Purchase(String sku, String purchaseToken) {
        this.sku = sku;
        this.purchaseToken = purchaseToken;
    }

    public ArrayList<String> getSkus() {
        ArrayList<String> skus = new ArrayList<>();
        skus.add(sku);
        return skus;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
