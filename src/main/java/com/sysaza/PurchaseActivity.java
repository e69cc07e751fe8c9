/*
 * Runs the subscription purchase screen on Google Play Billing, using the product ids from the
 * config's purchases section. onCreate picks the trial or regular layout and connects the billing
 * client. Once setup succeeds, it queries store details for the configured subscriptions and puts
 * their prices on the buttons. Tapping a button launches the billing flow for the matching cached
 * details. The result arrives in onPurchasesUpdated, which passes the purchases to
 * processPurchases for acknowledgement and server validation. The restore button reruns the
 * details query with restoreRequested set, which goes on to query owned subscriptions. One
 * progress dialog field is shared by all these steps.
 */
package com.sysaza;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.models.Config;
import com.sysaza.models.Purchase;
import com.sysaza.models.Purchases;
import com.sysaza.models.Subscription;
import com.sysaza.vpn.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class PurchaseActivity extends BaseActivity implements PurchasesUpdatedListener {

    /**
     * Configured product ids; stays null when no config was loaded, and then no purchase can
     * start.
     */
    private Purchases purchases;
    private BillingClient billingClient;
    /**
     * Set by the restore button and read and reset once the details query returns, so one tap
     * triggers at most one owned-purchase query.
     */
    private boolean restoreRequested;
    /**
     * The spinner currently shown, or null; at most one exists at a time.
     */
    private ProgressDialog progressDialog;
    /**
     * The last successful details result. Taps search it by sku, so a tap before it arrives
     * launches nothing.
     */
    private List<SkuDetails> skuDetails;

    private Button monthlyButton;
    private Button yearlyButton;
    private Button trialButton;
    private TextView cancelTextView;

    /**
     * Can be called when nothing is showing. Nulling the field lets showProgressDialog open a new
     * spinner later.
     */
    private void hideProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Shows the spinner and asks the store for details of whichever monthly, yearly and trial ids
     * are configured; with no purchases the requested list is empty. The callback updates prices
     * and then either continues a restore or closes the spinner.
     */
    private void querySkuDetails() {
        showProgressDialog();
        try {
            ArrayList<String> skuList = new ArrayList<>();
            if (purchases != null) {
                if (purchases.getMonthly() != null) {
                    skuList.add(purchases.getMonthly().getId());
                }
                if (purchases.getYearly() != null) {
                    skuList.add(purchases.getYearly().getId());
                }
                if (purchases.getTrial() != null) {
                    skuList.add(purchases.getTrial().getId());
                }
            }
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList);
            // "subs" asks for subscription products rather than one-time products.
            params.setType("subs");
            billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                    // The response is handled on the UI thread because it updates buttons, dialogs
                    // and shared fields.
                    PurchaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && skuDetailsList != null) {
                                skuDetails = skuDetailsList;
                                // Each of the three blocks finds the details whose sku equals a
                                // configured id and formats its localized price into a string
                                // resource. If the view or the matching details are missing, the
                                // text is left as it is.
                                if (purchases.getMonthly() != null && monthlyButton != null) {
                                    SkuDetails details = null;
                                    for (SkuDetails det : skuDetailsList) {
                                        if (det.getSku().equals(purchases.getMonthly().getId())) {
                                            details = det;
                                            break;
                                        }
                                    }
                                    if (details != null) {
                                        monthlyButton.setText(getResources().getString(R.string.subscription_monthly, details.getPrice()));
                                    }
                                }
                                if (purchases.getYearly() != null && yearlyButton != null) {
                                    SkuDetails details = null;
                                    for (SkuDetails det : skuDetailsList) {
                                        if (det.getSku().equals(purchases.getYearly().getId())) {
                                            details = det;
                                            break;
                                        }
                                    }
                                    if (details != null) {
                                        yearlyButton.setText(getResources().getString(R.string.subscription_yearly, details.getPrice()));
                                    }
                                }
                                if (purchases.getTrial() != null && cancelTextView != null) {
                                    SkuDetails details = null;
                                    for (SkuDetails det : skuDetailsList) {
                                        if (det.getSku().equals(purchases.getTrial().getId())) {
                                            details = det;
                                            break;
                                        }
                                    }
                                    if (details != null) {
                                        // For the trial, the price goes into the cancellation
                                        // text, not into the trial button.
                                        cancelTextView.setText(getResources().getString(R.string.trial_cancel_title, details.getPrice()));
                                    }
                                }
                            } else {
                                System.out.println("purchase details failed: " + billingResult.getResponseCode());
                                // A user cancellation shows no alert.
                                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                                    // A failed details query leaves skuDetails unchanged, so
                                    // purchase buttons keep using any earlier result.
                                    showAlert(getResources().getString(R.string.subscription_failed_title), billingResult.getDebugMessage());
                                }
                            }
                            // The flag is read and cleared before querying, so a later ordinary
                            // details query does not repeat the restore.
                            boolean restoring = restoreRequested;
                            restoreRequested = false;
                            if (restoring) {
                                // On the restore path the spinner stays up until the
                                // owned-purchase query answers.
                                billingClient.queryPurchasesAsync("subs", new PurchasesResponseListener() {
                                    @Override
                                    public void onQueryPurchasesResponse(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
                                        hideProgressDialog();
                                        // For example, if the store reports one active
                                        // subscription while the local client is not premium, the
                                        // purchases are sent for validation as a restore. If both
                                        // sides agree, whether subscribed or not, nothing is sent
                                        // and the restore-failed alert appears.
                                        boolean hasPurchases = list.size() > 0;
                                        ClientManager clientManager = ClientManager.getInstance();
                                        boolean localSub = clientManager.isInfoValid();
                                        // Sync only when the store state differs from the local subscription state
                                        if (hasPurchases != localSub) {
                                            List<Purchase> purchaseList = new ArrayList<>();
                                            for (com.android.billingclient.api.Purchase purch : list) {
                                                purchaseList.add(new Purchase(purch));
                                            }
                                            processPurchases(purchaseList, true);
                                        } else {
                                            String title = getResources().getString(R.string.restore_failed_title);
                                            String message = getResources().getString(R.string.restore_failed_message);
                                            showAlert(title, message);
                                        }
                                    }
                                });
                            } else {
                                // On a plain details query the work ends here.
                                hideProgressDialog();
                            }
                        }
                    });
                }
            });
        } catch (Exception ex) {
            // An exception while building or starting the query closes the spinner and clears the
            // restore flag, so the screen is not left blocked.
            System.out.println("purchase info query failed: " + ex.toString());
            hideProgressDialog();
            restoreRequested = false;
        }
    }

    private void showAlert(String title, String message) {
        // No dialog is built for an activity that is finishing.
        if (isFinishing()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.button_close_title, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .create()
                .show();
    }

    private void showProgressDialog() {
        if (isFinishing()) {
            return;
        }
        // A second call while a spinner is showing does nothing, so nested steps share one
        // spinner.
        if (progressDialog != null) {
            return;
        }
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The spinner cannot be dismissed by the user; only hideProgressDialog removes it.
        dialog.setCancelable(false);
        dialog.show();
        progressDialog = dialog;
    }

    /**
     * Acknowledges each purchase token with the store, then posts the whole list to the server for
     * validation, and the server's reply decides the alert. The restoreRequested parameter shadows
     * the field and only changes the wording of a failed outcome.
     */
    private void processPurchases(List<Purchase> purchaseList, boolean restoreRequested) {
        showProgressDialog();
        AcknowledgePurchaseResponseListener ackListener = new AcknowledgePurchaseResponseListener() {
            @Override
            public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                // Acknowledgement results are only logged; validation below does not wait for
                // them.
                System.out.println("Purchase acknowledged: " + billingResult.getResponseCode());
            }
        };
        for (Purchase pur : purchaseList) {
            AcknowledgePurchaseParams.Builder paramsBuilder = AcknowledgePurchaseParams.newBuilder();
            paramsBuilder.setPurchaseToken(pur.getToken());
            AcknowledgePurchaseParams params = paramsBuilder.build();
            billingClient.acknowledgePurchase(params, ackListener);
        }
        ApiClient.getInstance().validatePurchases(purchaseList, new ApiCallback<Subscription>() {
            @Override
            public Type responseType() {
                // The TypeToken gives ApiClient the type to build the reply as.
                return new TypeToken<Subscription>() {
                }.getType();
            }

            @Override
            public void onResult(Subscription result, Exception ex) {
                hideProgressDialog();
                int title = R.string.subscription_failed_title;
                int message = R.string.subscription_failed_message;
                if (ex != null) {
                    // A request error shows the failure alert and leaves the activity open.
                    showAlert(getResources().getString(R.string.subscription_failed_title), getResources().getString(R.string.subscription_failed_message));
                } else if (result != null) {
                    ClientManager.getInstance().refreshInfo();
                    // A subscription whose expiration is earlier than the request time counts as
                    // inactive. For example, expiration 100 with request 200 fails, using the
                    // restore wording when restoring, while expiration 300 with request 200
                    // succeeds. Equal times count as success.
                    if (result.getExpiration_time() < result.getRequest_time()) {
                        if (restoreRequested) {
                            title = R.string.restore_failed_title;
                            message = R.string.restore_failed_message;
                        }
                    } else {
                        title = R.string.subscription_success_title;
                        message = R.string.subscription_success_message;
                    }
                    // This alert finishes the activity when closed, for both success and failure
                    // outcomes. When both result and exception are null, only the spinner is
                    // closed.
                    new AlertDialog.Builder(PurchaseActivity.this)
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(R.string.button_close_title, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    PurchaseActivity.this.finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .create()
                            .show();
                }
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<com.android.billingclient.api.Purchase> list) {
        PurchaseActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // OK and an item already owned both go on to validation of the returned
                // purchases.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK &&
                        billingResult.getResponseCode() != BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                    // Other codes are logged; a user cancel ends quietly, and any other failure
                    // shows the store's debug message.
                    System.out.println("purchase failed: " + billingResult.getResponseCode());
                    if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.USER_CANCELED) {
                        showAlert(getResources().getString(R.string.subscription_failed_title), billingResult.getDebugMessage());
                    }
                } else if (list != null) {
                    // An OK or already-owned result with a null list does nothing.
                    List<Purchase> purchaseList = new ArrayList<>();
                    for (com.android.billingclient.api.Purchase purch : list) {
                        purchaseList.add(new Purchase(purch));
                    }
                    // false selects the ordinary subscription wording for a failed validation.
                    processPurchases(purchaseList, false);
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The trial extra chooses the layout and the analytics item name. Each view lookup below
        // is null-checked, so a layout may leave out any of the buttons.
        boolean trial = getIntent().getBooleanExtra("trial", false);
        if (!trial) {
            setContentView(R.layout.activity_purchase);
            Analytics.logEvent("view_item",
                    "item_name", "purchase");
        } else {
            setContentView(R.layout.activity_trial);
            Analytics.logEvent("view_item",
                    "item_name", "purchase_trial");
        }

        Config config = ConfigManager.getInstance().getConfig();
        if (config != null) {
            purchases = config.getPurchases();
        }

        BillingClient.Builder builder = BillingClient.newBuilder(this);
        // This activity receives the purchase results in onPurchasesUpdated.
        builder.setListener(this);
        builder.enablePendingPurchases();
        billingClient = builder.build();
        // Connecting is asynchronous, and details are queried only after setup reports OK. A
        // failed setup is only logged, which leaves skuDetails null, so purchase taps launch
        // nothing.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    PurchaseActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            querySkuDetails();
                        }
                    });
                } else {
                    System.out.println("purchase service setup failed: " + billingResult.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
            }
        });

        // Shared by the three purchase buttons. It identifies the tapped button by reference, maps
        // it to its configured id, finds the cached details and launches the flow. An unconfigured
        // id leaves newSku empty and matches no details, so only the analytics event is logged.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (purchases != null) {
                        String newSku = "";
                        if (v == monthlyButton && purchases.getMonthly() != null) {
                            newSku = purchases.getMonthly().getId();
                        } else if (v == yearlyButton && purchases.getYearly() != null) {
                            newSku = purchases.getYearly().getId();
                        } else if (v == trialButton && purchases.getTrial() != null) {
                            newSku = purchases.getTrial().getId();
                        }
                        Analytics.logEvent("select_content",
                                "content_type", "purchase",
                                "item_id", newSku);

                        SkuDetails details = null;
                        if (skuDetails != null) {
                            for (SkuDetails det : skuDetails) {
                                if (det.getSku().equals(newSku)) {
                                    details = det;
                                    break;
                                }
                            }
                        }
                        if (details != null) {
                            BillingFlowParams.Builder flowParamsBuilder = BillingFlowParams.newBuilder();
                            flowParamsBuilder.setSkuDetails(details);
                            BillingFlowParams flowParams = flowParamsBuilder.build();
                            billingClient.launchBillingFlow(PurchaseActivity.this, flowParams);
                        }
                    }
                } catch (Exception ex) {
                    System.out.println("purchase failed: " + ex.toString());
                }
            }
        };

        monthlyButton = findViewById(R.id.monthlyButton);
        if (monthlyButton != null) {
            // Removing the transformation method shows the text exactly as set, without the
            // button's default transformation.
            monthlyButton.setTransformationMethod(null);
            monthlyButton.setOnClickListener(listener);
        }

        yearlyButton = findViewById(R.id.yearlyButton);
        if (yearlyButton != null) {
            yearlyButton.setTransformationMethod(null);
            yearlyButton.setOnClickListener(listener);
        }

        trialButton = findViewById(R.id.trialButton);
        if (trialButton != null) {
            trialButton.setTransformationMethod(null);
            trialButton.setOnClickListener(listener);
        }

        Button restoreButton = findViewById(R.id.restoreButton);
        if (restoreButton != null) {
            restoreButton.setTransformationMethod(null);
            restoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent("select_content",
                            "content_type", "restore_purchase");
                    if (billingClient != null) {
                        // The flag must be set before the query, because the query's callback
                        // reads it. The null check skips the restore once onDestroy has cleared
                        // the client.
                        restoreRequested = true;
                        querySkuDetails();
                    }
                }
            });
        }

        // May be null; it is written only when the trial details arrive.
        cancelTextView = findViewById(R.id.cancelTextView);

        ImageButton closeButton = findViewById(R.id.closeButton);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Analytics.logEvent("select_content",
                            "content_type", "purchase_close");
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the client makes later restore taps do nothing. The spinner is closed so it
        // does not outlive the activity's window.
        billingClient = null;
        hideProgressDialog();
    }
}
