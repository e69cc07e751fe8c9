// Stand-in for the Play billing library, a billing service that is not rebuilt.
// Setup succeeds; queries answer from BillingStore; a billing flow is declined unless a test made
// the store pay. Every answer arrives on the main thread, as the library's do.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK, "");
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public static class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ITEM_ALREADY_OWNED = 7;
    }

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        /**
         * Builds even with no listener or with pending purchases never enabled; the library's
         * build throws IllegalArgumentException in both cases.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    /**
     * Always reports OK and never calls onBillingServiceDisconnected, where the library can report
     * a failed setup or a lost service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        handler.post(() -> stateListener.onBillingSetupFinished(OK));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, SkuDetailsResponseListener responseListener) {
        List<SkuDetails> details = new ArrayList<>();
        synchronized (BillingStore.class) {
            for (String sku : params.skus) {
                if (BillingStore.prices.containsKey(sku)) {
                    details.add(new SkuDetails(sku, BillingStore.prices.get(sku)));
                }
            }
        }
        BillingResult result = params.skus == null || params.skus.isEmpty()
                ? new BillingResult(BillingResponseCode.DEVELOPER_ERROR, "No products asked for") : OK;
        handler.post(() -> responseListener.onSkuDetailsResponse(result, details));
    }

    /**
     * The product type is ignored and every stored purchase is returned, where the library returns
     * only purchases of the asked type.
     */
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener responseListener) {
        List<Purchase> owned;
        synchronized (BillingStore.class) {
            owned = new ArrayList<>(BillingStore.purchases);
        }
        handler.post(() -> responseListener.onQueryPurchasesResponse(OK, owned));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String sku = params.skuDetails.getSku();
        BillingResult result;
        List<Purchase> bought = null;
        synchronized (BillingStore.class) {
            if (!BillingStore.prices.containsKey(sku)) {
                result = new BillingResult(BillingResponseCode.ITEM_UNAVAILABLE, "Unknown product " + sku);
            } else if (!BillingStore.paying) {
                result = new BillingResult(BillingResponseCode.BILLING_UNAVAILABLE, "The store took no payment for " + sku);
            } else {
                result = OK;
                bought = new ArrayList<>();
                bought.add(BillingStore.addPurchase(sku));
            }
        }
        final List<Purchase> purchases = bought;
        handler.post(() -> listener.onPurchasesUpdated(result, purchases));
        return result;
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        synchronized (BillingStore.class) {
            for (Purchase purchase : BillingStore.purchases) {
                if (purchase.getPurchaseToken().equals(params.purchaseToken)) {
                    purchase.acknowledged = true;
                }
            }
        }
        handler.post(() -> responseListener.onAcknowledgePurchaseResponse(OK));
    }
}
