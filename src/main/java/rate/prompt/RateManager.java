/*
 * Process-wide singleton that decides when to show the rating prompt and shows it. Callers get it
 * with getInstance, tune thresholds and dialog options through chained setters, call recordLaunch
 * to count starts, and call showIfNeeded. The dialog shows when forced, or when prompting is
 * enabled and the launch count, the days since install and the days since the last reminder all
 * reach their minimums. Counts and times are read from AppRatePrefs; the thresholds live only in
 * this object.
 */
package rate.prompt;

import android.app.Activity;
import android.content.Context;

import java.util.Date;

public final class RateManager {
    private static RateManager instance = null;
    private final DialogConfig dialogConfig = new DialogConfig();
    private final Context appContext;
    /**
     * When true, showIfNeeded skips all stored conditions.
     */
    private boolean forced = false;
    /**
     * Default thresholds: 10 launches, 10 days since install, 1 day since the last reminder.
     */
    private int minDays = 10;
    private int minLaunches = 10;
    private int reminderDays = 1;

    private RateManager(Context context) {
        // Keeps the application context so the long-lived singleton does not hold an activity.
        this.appContext = context.getApplicationContext();
    }

    // True when at least the given number of days has passed since the timestamp
    private static boolean daysElapsed(long timestamp, int days) {
        // Example: days 10 gives 10*24*60 = 14400 minutes, times 60*1000 = 864,000,000 ms. A
        // timestamp of 0 counts as far in the past, so the check passes.
        return new Date().getTime() - timestamp >= ((long) ((days * 24) * 60)) * 60 * 1000;
    }

    private boolean isInstallPeriodOver() {
        return daysElapsed(AppRatePrefs.getInstallTime(this.appContext), this.minDays);
    }

    private boolean hasEnoughLaunches() {
        return AppRatePrefs.getLaunchCount(this.appContext) >= this.minLaunches;
    }

    private boolean isReminderDue() {
        return daysElapsed(AppRatePrefs.getLastReminderTime(this.appContext), this.reminderDays);
    }

    // Shows the dialog when forced or when all conditions are met
    public static boolean showIfNeeded(Activity activity) {
        // Reads the static instance, so getInstance must have run first.
        boolean show = instance.forced || instance.shouldShow();
        if (show) {
            instance.showDialog(activity);
        }
        return show;
    }

    /**
     * Double-checked locking creates the instance once; later calls ignore their context argument.
     */
    public static RateManager getInstance(Context context) {
        if (instance == null) {
            synchronized (RateManager.class) {
                if (instance == null) {
                    instance = new RateManager(context);
                }
            }
        }
        return instance;
    }

    public RateManager setForced(boolean forced) {
        this.forced = forced;
        return this;
    }

    public RateManager setListener(DialogListener dialogListener) {
        this.dialogConfig.setListener(dialogListener);
        return this;
    }

    public RateManager setMinDays(int minDays) {
        this.minDays = minDays;
        return this;
    }

    public RateManager setMinLaunches(int minLaunches) {
        this.minLaunches = minLaunches;
        return this;
    }

    public RateManager setReminderDays(int reminderDays) {
        this.reminderDays = reminderDays;
        return this;
    }

    public RateManager setShowNegative(boolean showNegative) {
        this.dialogConfig.setShowNegative(showNegative);
        return this;
    }

    public RateManager setShowNeutral(boolean showNeutral) {
        this.dialogConfig.setShowNeutral(showNeutral);
        return this;
    }

    public boolean shouldShow() {
        // The enabled flag is checked first, so a disabled prompt skips the other preference
        // reads.
        return AppRatePrefs.isEnabled(this.appContext) && hasEnoughLaunches() && isInstallPeriodOver() && isReminderDue();
    }

    public void showDialog(Activity activity) {
        // Skips an activity that is finishing, since showing a dialog on it could fail.
        if (!activity.isFinishing()) {
            DialogFactory.createDialog(activity, this.dialogConfig).show();
        }
    }

    public void recordLaunch() {
        if (AppRatePrefs.getInstallTime(this.appContext) == 0) {
            // The first launch stores the install time that minDays counts from
            AppRatePrefs.setInstallTime(this.appContext);
        }
        // Reads and then writes the stored count, raising it by one on each call.
        AppRatePrefs.setLaunchCount(this.appContext, AppRatePrefs.getLaunchCount(this.appContext) + 1);
    }
}
