/*
 * Sets up the app's shared singletons once per process when the application is created. Firebase
 * analytics comes first, then prefs, device info, analytics, API prefs, the config and client
 * managers, and the purchase connection, in that order. If a config is already stored, it is
 * updated and expired client info refreshed. Any exception skips the remaining steps and is only
 * printed.
 */
package com.sysaza;

import android.app.Application;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.sysaza.api.ApiClient;
import com.sysaza.config.Analytics;
import com.sysaza.config.ClientManager;
import com.sysaza.config.CommonPrefs;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.DeviceInfo;
import com.sysaza.config.PurchaseManager;

public class MyApplication extends Application {

    private void initComponents() {
        Context ctx = getApplicationContext();
        try {
            CommonPrefs.init(ctx);
            DeviceInfo.getInstance().init(ctx);

            Analytics.getInstance().init(ctx);

            ApiClient.getInstance().initPrefs(ctx);
            ConfigManager.getInstance().init(ctx);
            ClientManager.getInstance().init(ctx);
            if (ConfigManager.getInstance().getConfig() != null) {
                ConfigManager.getInstance().update();
                ClientManager.getInstance().refreshInfoIfExpired();
            }

            PurchaseManager.getInstance().connect(ctx);
        } catch (Exception e) {
            System.out.println("components init failed, probably app will crash soon: " + e.toString());

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        FirebaseAnalytics.getInstance(this);
        initComponents();
    }
}
