/*
 * Collects identity data once at startup: a hashed device id, the package name and a version
 * string. It also builds a display model name from Build fields. The id, package and version stay
 * null until init runs, while getDeviceModel and osVersion read Build directly.
 */
package com.sysaza.config;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;

import timber.log.Timber;

import java.util.Objects;
import java.util.UUID;

public class DeviceInfo {
    private String deviceId;
    private String packageName;
    private String appVersion;

    public final static String osVersion = Build.VERSION.RELEASE;

    private DeviceInfo() {}

    public static DeviceInfo getInstance() {
        return DeviceInfoHolder.instance;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * When the model already begins with the maker name, the model alone is title-cased, so "maker
     * x1" under maker "maker" gives "Maker X1". Otherwise only the maker is title-cased, giving
     * "Maker x1" for model "x1".
     */
    public String getDeviceModel() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;

        if (model.startsWith(manufacturer)) {
            return StringUtils.capitalizeWords(model);
        } else {
            return  StringUtils.capitalizeWords(manufacturer) + " " + model;
        }
    }

    public String getPackageName() {
        return packageName;
    }

    @SuppressLint("ApplySharedPref")
    public void init(Context context) {
        Objects.requireNonNull(context, "context == null");

        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Without an ANDROID_ID, a random UUID is made once and saved with commit, which writes
        // synchronously, so later launches reuse it.
        if (id == null || id.length() <= 0) {
            //fall back to a random id stored in prefs
            SharedPreferences prefs = context.getSharedPreferences("device_prefs", Context.MODE_PRIVATE);

            id = prefs.getString("deviceID", null);

            if(id == null || id.length() <= 0) {
                id = UUID.randomUUID().toString();
                prefs.edit().putString("deviceID", id).commit();
            }
        }

        // Whatever its source, the kept id is the 32-character MD5 hex of it.
        deviceId = CryptoUtils.md5Hex(id);

        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            int code = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            // versionName "1.2" with versionCode 15 gives "1.2.15". A missing name or a lookup
            // failure gives "0".
            if (name !=null && name.length() > 0) {
                appVersion = name + "." + code;
            } else {
                appVersion = "0";
            }
        } catch (Exception e) {
            appVersion = "0";
            Timber.d(e.toString());
        }

        packageName = context.getPackageName();
    }

    private static class DeviceInfoHolder {
        static final DeviceInfo instance = new DeviceInfo();
    }
}
