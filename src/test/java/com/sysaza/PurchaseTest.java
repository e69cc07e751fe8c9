/*
 * Robolectric tests of the premium purchase flow. They drive MainActivity and PurchaseActivity
 * through helpers inherited from AppTestBase (startMain, makePremium, waitForDialog, text, idle,
 * backendCount). Each test sets up BillingStore with products, owned purchases and a paying
 * switch. The tests then check the dialogs shown, the intents started, whether ClientManager
 * reports valid subscription info, and how many purchase validations reached the backend.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.android.billingclient.api.BillingStore;
import com.android.billingclient.api.Purchase;
import com.sysaza.config.ClientManager;
import com.sysaza.config.CommonPrefs;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.PurchaseManager;
import com.sysaza.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

public class PurchaseTest extends AppTestBase {


    /**
     * String.valueOf turns a null message into the text "null", so a dialog without a message
     * fails the assertEquals instead of throwing.
     */
    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * The purchase screen is built only once ConfigManager holds a config. setup() runs the
     * activity through create, start and resume before it is returned.
     */
    private static PurchaseActivity openPurchase(boolean trial) {
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PurchaseActivity.class).putExtra("trial", trial);
        return Robolectric.buildActivity(PurchaseActivity.class, intent).setup().get();
    }

    @Test
    public void premiumButtonOpensPurchaseOrShowsExpiry() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.purchaseButton).performClick();
        // Without premium the button goes straight to the purchase screen, with no dialog.
        assertEquals(PurchaseActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        makePremium();
        assertEquals(activity.getString(R.string.main_premium), text(activity, R.id.purchaseButton));
        activity.findViewById(R.id.purchaseButton).performClick();
        AlertDialog dialog = waitForDialog(activity, R.string.main_premium);
        // The expiration time is in seconds, so it is multiplied by 1000 for Date, e.g. 86400
        // becomes 86400000 ms. It is formatted in the default locale's medium style, as the dialog
        // text is expected to be.
        String date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(ClientManager.getInstance().getExpirationTime() * 1000L));
        assertEquals(activity.getString(R.string.main_premium_expiration, date), message(dialog));
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The default of true makes an intent without the "trial" extra fail here.
        assertFalse(nextStarted(activity).getBooleanExtra("trial", true));
    }

    @Test
    public void buyingFailsUnpaidAndSucceedsPaidThroughBackend() {
        BillingStore.addProduct("premium_monthly", "$4.99");
        BillingStore.addProduct("premium_yearly", "$39.99");
        PurchaseActivity activity = openPurchase(false);
        // Prices arrive asynchronously, so the test waits for the yearly label; by then the
        // monthly label is checked directly in the form "Monthly $4.99".
        AppHarness.waitFor(() -> text(activity, R.id.yearlyButton).equals("Yearly $39.99"));
        assertEquals("Monthly $4.99", text(activity, R.id.monthlyButton));

        activity.findViewById(R.id.monthlyButton).performClick();
        AlertDialog failed = waitForDialog(activity, R.string.subscription_failed_title);
        // With paying off, the store reports no payment and the subscription info stays invalid.
        assertEquals("The store took no payment for premium_monthly", message(failed));
        assertFalse(ClientManager.getInstance().isInfoValid());
        failed.dismiss();

        BillingStore.setPaying(true);
        // The count is taken before the click so that exactly one new validation request can be
        // required.
        long validations = backendCount("POST /api/purchases/validate");
        activity.findViewById(R.id.monthlyButton).performClick();
        AlertDialog success = waitForDialog(activity, R.string.subscription_success_title);
        assertEquals(validations + 1, backendCount("POST /api/purchases/validate"));
        // Info validity can lag behind the success dialog, hence the wait rather than an
        // assertion.
        AppHarness.waitFor(() -> ClientManager.getInstance().isInfoValid());
        success.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void restoreFailsWithoutPurchaseAndValidatesStorePurchase() {
        PurchaseActivity activity = openPurchase(false);
        activity.findViewById(R.id.restoreButton).performClick();
        // With no owned purchase, restore shows the failure dialog, which is dismissed before the
        // next click.
        waitForDialog(activity, R.string.restore_failed_title).dismiss();

        Purchase owned = BillingStore.addPurchase("premium_yearly");
        activity.findViewById(R.id.restoreButton).performClick();
        waitForDialog(activity, R.string.subscription_success_title);
        AppHarness.waitFor(() -> ClientManager.getInstance().isInfoValid());
        // After restore succeeds, the store purchase must also be acknowledged.
        assertTrue(owned.isAcknowledged());
    }

    @Test
    public void closeButtonClosesScreen() {
        PurchaseActivity activity = openPurchase(false);
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void trialScreenOpensAtStartOnceAWeekInsteadOfRatePrompt() {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        // The rate prompt would be due at this launch.
        context.getSharedPreferences("rate_prompt_prefs", Context.MODE_PRIVATE).edit()
                .putInt("launchCount", 5).putLong("installTime", 1).apply();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent trial = nextStarted(activity);
        assertTrue(trial.getBooleanExtra("trial", false));
        // No rate dialog appears: the trial screen replaces it at this launch.
        assertNull(ShadowAlertDialog.getLatestDialog());

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A second launch straight after starts nothing, so the trial screen is not shown again
        // within the week.
        assertNull(nextStarted(again));

        BillingStore.addProduct("premium_trial", "$2.99");
        // The exact intent the main screen started is reused, so its "trial" extra is true.
        PurchaseActivity screen = Robolectric.buildActivity(PurchaseActivity.class, trial).setup().get();
        // The trial price from the store appears in the cancel text.
        AppHarness.waitFor(() -> text(screen, R.id.cancelTextView).equals(screen.getString(R.string.trial_cancel_title, "$2.99")));
        assertEquals(screen.getString(R.string.trial_start), text(screen, R.id.trialButton));
    }

    @Test
    public void everyFifthConnectionPromptsPurchase() {
        MainActivity activity = startMain();
        // With four connections already counted, the next connection is the fifth, and the prompt
        // comes after it connects.
        CommonPrefs.getPrefs().edit().putInt("Track.connectionsCount", 4).apply();
        activity.findViewById(R.id.vpnSwitch).performClick();
        AppHarness.waitFor(() -> text(activity, R.id.statusTextView).equals(activity.getString(R.string.status_connected)));
        Intent prompt = nextStarted(activity);
        assertEquals(PurchaseActivity.class.getName(), prompt.getComponent().getClassName());
        assertFalse(prompt.getBooleanExtra("trial", true));
    }

    @Test
    public void startupSyncSendsPurchasesOnlyWhenStoreAndSubscriptionDisagree() {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        long validations = backendCount("POST /api/purchases/validate");
        PurchaseManager.getInstance().connect(context);
        AppHarness.waitFor(() -> true);
        // No store purchase and no valid subscription agree, so nothing is validated.
        assertEquals(validations, backendCount("POST /api/purchases/validate"));

        Purchase owned = BillingStore.addPurchase("premium_yearly");
        PurchaseManager.getInstance().connect(context);
        // Now the store owns a purchase that the client lacks: one validation is sent and the
        // purchase is acknowledged.
        AppHarness.waitFor(() -> ClientManager.getInstance().isInfoValid());
        assertTrue(owned.isAcknowledged());
        assertEquals(validations + 1, backendCount("POST /api/purchases/validate"));

        PurchaseManager.getInstance().connect(context);
        AppHarness.waitFor(() -> true);
        // Store and subscription now agree, so a further connect sends no validation.
        assertEquals(validations + 1, backendCount("POST /api/purchases/validate"));
    }
}
