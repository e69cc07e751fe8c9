/*
 * Copies the product id and purchase token from a Play Billing purchase.
 */
package com.sysaza.models;

public class Purchase {
    private String id;
    private String token;

    public Purchase(com.android.billingclient.api.Purchase purchase) {
        // With no product ids the id becomes "Undefined"; with several, only the first is kept.
        this.id = purchase.getSkus().size() > 0 ? purchase.getSkus().get(0) : "Undefined";
        this.token = purchase.getPurchaseToken();
    }

    public String getId() {
        return this.id;
    }

    public String getToken() {
        return this.token;
    }
}
