/*
 * Connects to Google Play Billing, reads the user's subscription purchases and acknowledges any
 * not yet acknowledged. It asks the server to validate them when the store and the cached client
 * info disagree. connect must be called first: it builds the BillingClient and, once setup reports
 * OK, runs queryPurchases. A successful validation that returns a subscription triggers
 * ClientManager.refreshInfo, so the cached info is fetched again.
 */
package com.sysaza.config;

import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.models.Subscription;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PurchaseManager implements PurchasesUpdatedListener {

    private BillingClient billingClient;

    /**
     * Set while a validatePurchases request is outstanding, and cleared in its callback whatever
     * the outcome.
     */
    private boolean purchaseSyncInProgress;

    private PurchaseManager() {

    }

    public static PurchaseManager getInstance() {
        return PurchaseManagerHolder.instance;
    }

    /**
     * The try only covers starting the asynchronous query; the listener runs later, outside it.
     */
    private void queryPurchases() {
        try {
            billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                @Override
                public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> list) {

                    boolean hasPurchases = list.size() > 0;
                    boolean infoValid = ClientManager.getInstance().isInfoValid();

                    AcknowledgePurchaseResponseListener acknowledgedListener = new AcknowledgePurchaseResponseListener() {
                        @Override
                        public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                            System.out.println("Purchase acknowledged: " + billingResult.getResponseCode());
                        }
                    };

                    List<com.sysaza.models.Purchase> purchases = new ArrayList<>();

                    // Each store purchase is wrapped in the app's model, and unacknowledged ones
                    // are acknowledged with the model's token. The shared listener only prints the
                    // response code.
                    for (Purchase p : list) {
                        com.sysaza.models.Purchase purchase = new com.sysaza.models.Purchase(p);
                        purchases.add(purchase);

                        if (!p.isAcknowledged()) {
                            AcknowledgePurchaseParams.Builder paramsBuilder =
                                    AcknowledgePurchaseParams.newBuilder();
                            paramsBuilder.setPurchaseToken(purchase.getToken());

                            AcknowledgePurchaseParams params = paramsBuilder.build();
                            billingClient.acknowledgePurchase(params,
                                    acknowledgedListener);
                        }
                    }

                    // Sync happens only on a mismatch: purchases exist but the cached info is not
                    // valid, or there are none while the info is still valid. Matching states,
                    // such as no purchases and no valid info, send nothing.
                    if (hasPurchases != infoValid) {
                        //send purchases to server
                        sendPurchasesToServer(purchases);
                    }
                }
            });
        } catch (Exception e) {
            System.out.println("purchase info query failed: " + e.toString());
        }
    }

    private void sendPurchasesToServer(List<com.sysaza.models.Purchase> purchases) {

        // A call made while a request is in flight is dropped, not queued.
        if (purchaseSyncInProgress) {
            return;
        }

        purchaseSyncInProgress = true;

        ApiClient.getInstance().validatePurchases(purchases, new ApiCallback<Subscription>() {
            @Override
            public Type responseType() {
                return new TypeToken<Subscription>() {}.getType();
            }

            @Override
            public void onResult(Subscription subscription, Exception exception) {
                purchaseSyncInProgress = false;

                if (exception != null) {
                    System.out.println("Validation failed");
                } else {
                    if (subscription != null) {
                        // A null subscription with no exception leaves the client info as it is.
                        ClientManager.getInstance().refreshInfo();
                    }
                }
            }
        });
    }

    /**
     * Registered through setListener; it only logs and does not inspect the result or the list.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> list) {
        System.out.println("PurchaseManager: onPurchasesUpdated");
    }

    public void connect(Context context) {
        BillingClient.Builder builder = BillingClient.newBuilder(context);
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();

        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A non-OK setup code is printed, and no purchase query is made.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    queryPurchases();
                } else {
                    System.out.println("purchase service setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {

            }

        });
    }

    private static class PurchaseManagerHolder {
        static final PurchaseManager instance = new PurchaseManager();
    }
}
