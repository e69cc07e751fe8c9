/*
 * Robolectric tests of config and client state as the app talks to the test backend. The first
 * start fetches config through the CloudKit query and saves it. A later init reuses the saved
 * text, and update fetches again only after an hour. A stale token is renewed with one auth call
 * and a retried info call. A missing server and a refused auth reach the callers as errors, and
 * the client location is saved. Tests that never start MainActivity still wait for the config,
 * relying on the application's own start to request it.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.widget.Button;

import com.sun.net.httpserver.HttpServer;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.api.ApiException;
import com.sysaza.config.ClientManager;
import com.sysaza.config.ConfigManager;
import com.sysaza.models.ClientInfo;
import com.sysaza.vpn.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Type;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicInteger;

public class ConfigTest extends AppTestBase {

    @Test
    public void firstStartGetsConfigFromCloudKitQuery() {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> notified = new ArrayList<>();
        // The observer is added before the activity starts, so the first "config" notification
        // cannot be missed.
        ConfigManager.getInstance().addObserver((o, arg) -> notified.add(arg));
        MainActivity activity = startMain();

        assertTrue(notified.contains("config"));
        // The "/database/1/" request is the CloudKit query logged by the backend.
        assertTrue(AppHarness.lastBackendLine("POST /database/1/") != null);
        assertNotNull(context.getSharedPreferences("config_prefs", Context.MODE_PRIVATE).getString("config", null));
        // The backend's config lists "de" as the first region.
        assertEquals("de", ConfigManager.getInstance().getConfig().getRegions().get(0).getCode());
        Button region = activity.findViewById(R.id.regionButton);
        // No region is chosen yet, so the button shows select_location and the stub flag.
        assertEquals(activity.getString(R.string.select_location), region.getText().toString());
        assertEquals(shape(context.getDrawable(R.drawable.flag_stub_flat)), shape(region.getCompoundDrawables()[0]));
    }

    private static Object shape(android.graphics.drawable.Drawable drawable) {
        // Drawables are compared by bitmap size, written as "WxH", because the drawable instances
        // differ.
        return ((BitmapDrawable) drawable).getBitmap().getWidth() + "x" + ((BitmapDrawable) drawable).getBitmap().getHeight();
    }

    @Test
    public void laterStartLoadsStoredConfigAndUpdatesHourly() {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        long queries = backendCount("POST /database/1/");

        ConfigManager.getInstance().init(context);
        assertNotNull(ConfigManager.getInstance().getConfig());
        // init found a stored config, so it sent no new query.
        assertEquals(queries, backendCount("POST /database/1/"));

        long fetches = backendCount("POST /api/clients/config");
        ConfigManager.getInstance().update();
        // The startup fetch stamped lastConfigUpdateTS moments ago, so update sends nothing. One
        // idle gives any stray request the chance to be logged.
        AppHarness.waitFor(() -> true);
        assertEquals(fetches, backendCount("POST /api/clients/config"));

        List<Object> notified = new ArrayList<>();
        Observer observer = (o, arg) -> notified.add(arg);
        ConfigManager.getInstance().addObserver(observer);
        context.getSharedPreferences("config_prefs", Context.MODE_PRIVATE).edit()
                .putLong("lastConfigUpdateTS", System.currentTimeMillis() - 3600001).apply();
        ConfigManager.getInstance().update();
        // The notification comes only after the fetched config has been saved and assigned.
        AppHarness.waitFor(() -> notified.contains("config"));
        assertEquals(fetches + 1, backendCount("POST /api/clients/config"));
    }

    @Test
    public void clientInfoAuthenticatesAndRenewsStaleToken() {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        // With no info yet, this fetches it.
        ClientManager.getInstance().refreshInfoIfExpired();
        AppHarness.waitFor(() -> ClientManager.getInstance().getInfo() != null);
        ClientInfo first = ClientManager.getInstance().getInfo();
        assertTrue(first.getRequest_time() > 0);

        context.getSharedPreferences("api_client_prefs", Context.MODE_PRIVATE).edit().putString("token", "stale").apply();
        // initPrefs re-reads the token, so the next request sends "stale".
        ApiClient.getInstance().initPrefs(context);
        long auths = backendCount("POST /api/clients/auth");
        long infos = backendCount("POST /api/clients/info");
        ClientManager.getInstance().refreshInfo();
        AppHarness.waitFor(() -> ClientManager.getInstance().getInfo() != first);
        assertEquals(auths + 1, backendCount("POST /api/clients/auth"));
        // Two info requests: the first is refused for the stale token, and the second is retried
        // after the single auth.
        assertEquals(infos + 2, backendCount("POST /api/clients/info"));
        // The renewed token replaced "stale" in the preferences.
        assertNotEquals("stale", context.getSharedPreferences("api_client_prefs", Context.MODE_PRIVATE).getString("token", null));
    }

    @Test
    public void missingServerAndRefusedAuthReachTheCallers() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Exception> errors = new ArrayList<>();
        // Before the config arrives no backend server is known.
        ApiClient.getInstance().reportLocation(errorsInto(errors));
        // get(0) right after the call shows the callback ran before reportLocation returned.
        assertEquals("No server address to use", errors.get(0).getMessage());

        // A backend that refuses the auth call itself: it is sent twice, then its waiters hear why.
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        AtomicInteger auths = new AtomicInteger();
        // Port 0 asks the system for any free loopback port.
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        refusing.createContext("/api/clients/auth", exchange -> {
            auths.incrementAndGet();
            // A length of -1 sends the 401 with no body.
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        refusing.start();
        try {
            context.getSharedPreferences("config_prefs", Context.MODE_PRIVATE).edit().putString("config",
                    "{\"freeBackendServers\":[{\"address\":\"http://127.0.0.1:" + refusing.getAddress().getPort() + "\"}]}").apply();
            // The stored config's only free backend server is the refusing one, and init loads it
            // from preferences without a request.
            ConfigManager.getInstance().init(context);
            ApiClient.getInstance().fetchConfig(errorsInto(errors));
            // Two errors: the first from reportLocation above, the second from this fetch.
            AppHarness.waitFor(() -> errors.size() == 2);
            assertTrue(errors.get(1) instanceof ApiException);
            assertEquals(2, auths.get());
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            refusing.stop(0);
        }
    }

    private static ApiCallback<Object> errorsInto(List<Exception> errors) {
        return new ApiCallback<Object>() {
            @Override
            public Type responseType() {
                // Null because only the errors are collected.
                return null;
            }

            @Override
            public void onResult(Object response, Exception error) {
                errors.add(error);
            }
        };
    }

    @Test
    public void locationIsStoredWhileNoTunnelIsUp() {
        Context context = RuntimeEnvironment.getApplication();
        startMain();
        // The backend reports the client as located in DE.
        assertEquals("DE", ClientManager.getInstance().getLocation().getCountry_code());
        assertNotNull(context.getSharedPreferences("client_prefs", Context.MODE_PRIVATE).getString("clientLocation", null));
    }
}
