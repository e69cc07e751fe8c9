/*
 * Holds one process-wide SharedPreferences named common_prefs; getPrefs returns null until init
 * has run with a non-null Context.
 */
package com.sysaza.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Objects;

public class CommonPrefs {
    private static SharedPreferences prefs;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static void init(Context context) {
        Objects.requireNonNull(context, "context == null");
        prefs = context.getSharedPreferences("common_prefs", Context.MODE_PRIVATE);
    }
}
