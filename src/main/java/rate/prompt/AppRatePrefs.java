/*
 * Reads and writes the rate prompt's state in the private "rate_prompt_prefs" file, opening it on
 * every call so nothing is cached here. Writes use apply, which updates the in-memory values at
 * once and saves to disk later, so an immediate read sees the new value.
 */
package rate.prompt;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

/**
 * The prompt's stored state: enabled, launch count, install time of the first launch and last
 * reminder time.
 */
final class AppRatePrefs {
    private static final String PREFS_NAME = "rate_prompt_prefs";
    private static final String KEY_ENABLED = "enabled";
    private static final String KEY_LAUNCH_COUNT = "launchCount";
    private static final String KEY_INSTALL_TIME = "installTime";
    private static final String KEY_REMINDER_TIME = "lastReminderTime";

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    static boolean isEnabled(Context context) {
        // Defaults to true, so the prompt stays on until something stores false. MoreMenuTest
        // shows the positive button doing that.
        return getPrefs(context).getBoolean(KEY_ENABLED, true);
    }

    static void setEnabled(Context context, boolean enabled) {
        getPrefs(context).edit().putBoolean(KEY_ENABLED, enabled).apply();
    }

    static int getLaunchCount(Context context) {
        // Zero when no launch has been counted yet.
        return getPrefs(context).getInt(KEY_LAUNCH_COUNT, 0);
    }

    static void setLaunchCount(Context context, int count) {
        getPrefs(context).edit().putInt(KEY_LAUNCH_COUNT, count).apply();
    }

    static void setInstallTime(Context context) {
        // Overwrites any stored time with now, so calling it again moves the install time forward.
        getPrefs(context).edit().putLong(KEY_INSTALL_TIME, new Date().getTime()).apply();
    }

    static long getInstallTime(Context context) {
        // Zero when never set.
        return getPrefs(context).getLong(KEY_INSTALL_TIME, 0);
    }

    static long getLastReminderTime(Context context) {
        // Zero means no reminder has been asked for.
        return getPrefs(context).getLong(KEY_REMINDER_TIME, 0);
    }

    static void setRemindLater(Context context) {
        getPrefs(context).edit().putLong(KEY_REMINDER_TIME, new Date().getTime()).apply();
    }
}
