/*
 * Keeps one process-wide config parsed from JSON and saves the raw text in the "config_prefs"
 * preferences, so a later start can read it without the network. init must run first: it opens the
 * preferences, loads the stored text and, when none parses, fetches through the CloudKit query.
 * After that, update fetches again from the backend at most once an hour, judged by the
 * "lastConfigUpdateTS" stamp. Both fetches share one callback that decrypts, parses, saves and
 * notifies observers with "config".
 */
package com.sysaza.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.sysaza.api.ApiCallback;
import com.sysaza.api.ApiClient;
import com.sysaza.models.Config;
import com.sysaza.models.ConfigContainer;

import java.lang.reflect.Type;
import java.util.Date;
import java.util.Objects;
import java.util.Observable;

import timber.log.Timber;

/**
 * Singleton that holds the current config and keeps its JSON text in SharedPreferences, with the
 * user's chosen region and protocol. Observers receive "config" when a new config is in place.
 */
public class ConfigManager extends Observable {
    /**
     * Null until a stored config loads or a fetch is applied. It is assigned and read only under
     * the instance lock.
     */
    private Config config;
    /**
     * Set only by init. The region and protocol accessors use it without a check, so init must
     * have run before any of them is called.
     */
    private SharedPreferences prefs;

    ConfigManager() {
    }

    /**
     * The holder class is initialised on first access, which creates the single instance lazily
     * and only once, with no explicit locking.
     */
    public static ConfigManager getInstance() {
        return ConfigManagerHolder.instance;
    }

    /**
     * Returns null for null, empty or unparsable text.
     */
    private static Config parseConfig(String configText) {
        if (configText == null || configText.length() <= 0) {
            return null;
        }

        try {
            return new Gson().fromJson(configText, Config.class);
        } catch (Exception e) {
            Timber.d("config parse failed: %s", e.toString());
            return null;
        }
    }

    private void loadConfig() {
        // Parsing runs outside the lock, so the lock covers only the assignment. A missing or
        // unparsable stored text leaves config null.
        Config tmp = parseConfig(prefs.getString("config", null));

        synchronized (this) {
            config = tmp;
        }
    }

    /**
     * A secure container's text is decrypted first. Returns whether a config was stored; an empty
     * or unreadable answer leaves the current config in place.
     */
    private boolean applyContainer(ConfigContainer container) {
        if (container == null || !container.readRecords()) {
            return false;
        }

        String configText = container.getConfig();

        // Boolean.TRUE.equals treats a null secure flag as plain text.
        if (Boolean.TRUE.equals(container.getSecure())) {
            configText = CryptoUtils.decryptAes(configText, Config.getConfigPassword(), Config.getConfigPassword(), Config.getConfigPassword());
        }

        Config tmp = parseConfig(configText);

        if (tmp == null) {
            return false;
        }

        // The decrypted JSON is what gets saved, so loadConfig can parse it directly on a later
        // start. It is saved and assigned before observers are told, so an observer sees the new
        // config through getConfig.
        prefs.edit().putString("config", configText).apply();

        synchronized (this) {
            config = tmp;
        }

        // Observable ignores notifyObservers unless setChanged was called first.
        setChanged();
        notifyObservers("config");
        return true;
    }

    /**
     * The last fetch time is stored before the request. A failed fetch marks it almost expired,
     * so the next update retries after about 5 seconds.
     */
    private ApiCallback<ConfigContainer> createConfigCallback() {
        return new ApiCallback<ConfigContainer>() {
            @Override
            public Type responseType() {
                return new TypeToken<ConfigContainer>() {
                }.getType();
            }

            @Override
            public void onResult(ConfigContainer container, Exception exception) {
                if (exception != null || !applyContainer(container)) {
                    // Example: a failure at time T stores T − 3,600,000 + 5,000. update skips
                    // while now minus that value is under one hour, which first stops holding at T
                    // + 5,000 ms.
                    prefs.edit().putLong("lastConfigUpdateTS", new Date().getTime() - DateUtils.HOUR_IN_MILLIS + 5000).apply();
                }
            }
        };
    }

    public Config getConfig() {
        synchronized (this) {
            return config;
        }
    }

    /**
     * Loads the stored config. Without one, the config is asked for at once from the CloudKit
     * query, which needs no backend server.
     */
    public void init(Context context) {
        Objects.requireNonNull(context, "context == null");
        prefs = context.getSharedPreferences("config_prefs", Context.MODE_PRIVATE);

        loadConfig();

        if (getConfig() == null) {
            // Stamping before the request keeps an update call within the next hour from starting
            // a second fetch.
            prefs.edit().putLong("lastConfigUpdateTS", new Date().getTime()).apply();
            ApiClient.getInstance().fetchCloudKitConfig(createConfigCallback());
        }
    }

    /**
     * Fetches the config from the backend when the last fetch is older than one hour.
     */
    public void update() {
        if (prefs == null) {
            Timber.d("config manager not initialized");
            return;
        }

        long lastUpdateTS = prefs.getLong("lastConfigUpdateTS", 0);
        Date now = new Date();

        // With no stored stamp the default 0 makes the difference huge, so the first update always
        // fetches. A stamp taken 59 minutes ago returns here.
        if (now.getTime() - lastUpdateTS < DateUtils.HOUR_IN_MILLIS) {
            return;
        }

        //store for nextime check
        prefs.edit().putLong("lastConfigUpdateTS", now.getTime()).apply();

        ApiClient.getInstance().fetchConfig(createConfigCallback());
    }

    public String getRegionCode() {
        return prefs.getString("regionCode", null);
    }

    public void setRegionCode(String regionCode) {
        prefs.edit().putString("regionCode", regionCode).apply();
    }

    public String getProtocol() {
        return prefs.getString("protocol", null);
    }

    public void setProtocol(String protocol) {
        prefs.edit().putString("protocol", protocol).apply();
    }

    private static class ConfigManagerHolder {
        static final ConfigManager instance = new ConfigManager();
    }
}
