/*
 * JUnit base for the Robolectric app tests. The backend starts once per class before any
 * application. After every test AppHarness.reset restores the singletons, because they outlive
 * Robolectric's per-test application. The helpers launch MainActivity and wait for config and
 * location, and read views and the newest AlertDialog. Others check logs and make the client
 * premium through a real purchase validation. The rest count backend requests, wait for a dialog
 * by title and idle the main looper.
 */
package com.sysaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.TextView;

import com.android.billingclient.api.BillingStore;
import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.models.Purchase;
import com.sysaza.models.Subscription;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Type;
import java.util.Collections;

/**
 * Runs each test as the program joins its parts: the backend stand-in up before the application,
 * the OpenVPN stand-in bound as a device binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    @BeforeClass
    public static void startBackend() throws Exception {
        AppHarness.startBackend();
    }

    @After
    public void resetSingletons() throws Exception {
        AppHarness.reset();
    }

    /**
     * MainActivity once the config and the client's location have arrived.
     */
    protected MainActivity startMain() {
        // The binder is registered before the activity is built, so a bind made during setup finds
        // it.
        AppHarness.bindOpenVpn();
        // setup drives the activity through create, start and resume until it is visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null
                && ClientManager.getInstance().getLocation() != null);
        return activity;
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static AlertDialog latestAlert() {
        // Null until a dialog has been shown in this test.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    protected static boolean logged(String tag, String text) {
        // A message counts as soon as it contains the text anywhere.
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /**
     * A store purchase that the backend validates, then the client info that says premium.
     */
    protected static void makePremium() {
        Purchase purchase = new Purchase(BillingStore.addPurchase("premium_monthly"));
        // A one-element array lets the anonymous callback set the flag, since captured locals must
        // be effectively final.
        boolean[] done = {false};
        ApiClient.getInstance().validatePurchases(Collections.singletonList(purchase), new ApiCallback<Subscription>() {
            @Override
            public Type responseType() {
                return new TypeToken<Subscription>() {
                }.getType();
            }

            @Override
            public void onResult(Subscription response, Exception error) {
                // The flag is set even on an error. The wait on isInfoValid below is what shows
                // the premium state took effect.
                done[0] = true;
            }
        });
        AppHarness.waitFor(() -> done[0]);
        // Info is refreshed only after validation has answered, so the backend's reply reflects
        // the purchase.
        ClientManager.getInstance().refreshInfo();
        AppHarness.waitFor(() -> ClientManager.getInstance().isInfoValid());
    }

    /**
     * How many requests the backend stand-in has logged under this prefix.
     */
    protected static long backendCount(String prefix) {
        synchronized (backend.BackendServer.LOG) {
            // The log keeps every request since the backend started, so tests compare counts taken
            // before and after a step.
            return backend.BackendServer.LOG.stream().filter(line -> line.startsWith(prefix)).count();
        }
    }

    protected static AlertDialog waitForDialog(Activity activity, int title) {
        // The title must match as well, because a dialog from an earlier step stays the latest
        // until a new one is shown.
        AppHarness.waitFor(() -> latestAlert() != null && latestAlert().isShowing()
                && activity.getString(title).equals(String.valueOf(shadowOf(latestAlert()).getTitle())));
        return latestAlert();
    }

    protected static void idle() {
        // Runs only main-thread tasks that are due now; it does not wait for background replies.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
