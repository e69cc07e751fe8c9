/*
 * Static helpers shared by AppStart and AppTestBase. They start the test backend and register
 * OpenVpnApiService's binder, so the app's bindService receives it. They also pump the main looper
 * while polling a condition, search the backend's request log, and use reflection to put singleton
 * fields back to a fresh process's values. reset depends on order: it first waits until the app's
 * OkHttp client has no running calls, so a late reply cannot write into state that was just
 * cleared.
 */
package com.sysaza;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import com.android.billingclient.api.BillingStore;
import com.sysaza.api.ApiClient;
import com.sysaza.api.ApiServerSelector;
import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import backend.BackendServer;
import okhttp3.OkHttpClient;
import de.blinkt.openvpn.api.OpenVpnApiService;
import rate.prompt.RateManager;

/**
 * The host's part for the start and the tests: the backend stand-in, the OpenVPN service bound as
 * a device binds it, waiting for replies, and the singletons' state between runs.
 */
public final class AppHarness {
    private AppHarness() {
    }

    public static void startBackend() throws Exception {
        BackendServer.start();
    }

    /**
     * Binds the OpenVPN stand-in, on a device where the user has granted the VPN permission.
     */
    public static void bindOpenVpn() {
        // A null result is what VpnService.prepare returns when no consent screen is needed.
        ShadowVpnService.setPrepareResult(null);
        Application app = RuntimeEnvironment.getApplication();
        // setupService creates the service and runs its onCreate.
        OpenVpnApiService service = Robolectric.setupService(OpenVpnApiService.class);
        // Any bindService for this ComponentName now receives the binder from the service's
        // onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnApiService.class), service.onBind(null));
    }

    /**
     * Idles the main looper until the condition holds, for at most ten seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is 10,000 ms from the first call.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Each pass runs the main-thread tasks that are due now, where results posted by
            // callbacks are delivered.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that becomes true on
            // the last pass still passes. Past the deadline, the test fails with "timed out".
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                // The 20 ms pause gives background threads time to deliver replies between passes.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    public static String lastBackendLine(String prefix) {
        synchronized (BackendServer.LOG) {
            // The scan runs from the end, so the newest matching line wins. It returns null when
            // no line matches.
            for (int i = BackendServer.LOG.size() - 1; i >= 0; i--) {
                if (BackendServer.LOG.get(i).startsWith(prefix)) {
                    return BackendServer.LOG.get(i);
                }
            }
        }
        return null;
    }

    /**
     * For a static field the target is null, as in the RateManager.instance reset.
     */
    private static void set(Object target, Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }

    /**
     * The singletons outlive a test's application; once the replies in flight have arrived, this
     * clears what a new process would not have.
     */
    public static void reset() throws Exception {
        Field httpClient = ApiClient.class.getDeclaredField("httpClient");
        httpClient.setAccessible(true);
        OkHttpClient client = (OkHttpClient) httpClient.get(ApiClient.getInstance());
        // Only calls the dispatcher reports as running are counted.
        waitFor(() -> client.dispatcher().runningCallsCount() == 0);
        set(ApiClient.getInstance(), ApiClient.class, "serverSelector", new ApiServerSelector());
        set(ClientManager.getInstance(), ClientManager.class, "info", null);
        set(ClientManager.getInstance(), ClientManager.class, "location", null);
        // Removing observers keeps earlier tests' activities from being notified by the next test.
        ClientManager.getInstance().deleteObservers();
        ConfigManager.getInstance().deleteObservers();
        set(Analytics.getInstance(), Analytics.class, "startPending", false);
        set(Analytics.getInstance(), Analytics.class, "stopPending", false);
        set(null, RateManager.class, "instance", null);
        // Clears the store purchases that makePremium adds.
        BillingStore.reset();
    }
}
