/*
 * Sends Firebase Analytics events for the connection lifecycle and keeps a persisted count of
 * successful connections. A lazily created singleton holds two pending flags. onStartConnection or
 * onStopConnection raises one, and the matching onConnected, onConnectionFailed or onDisconnected
 * reports at most once per raised flag and then clears both. CommonPrefs.init must run before the
 * singleton is first touched, and init(Context) must run before any event is sent.
 */
package com.sysaza.config;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {

    private FirebaseAnalytics firebaseAnalytics;
    private boolean startPending;
    private boolean stopPending;

    /**
     * Runs once, when getInstance first loads the holder, and sets Track.firstStart to true in the
     * common prefs.
     */
    private Analytics() {
        //read but ignored
        CommonPrefs.getPrefs().getBoolean("Track.firstStart",  false);
        CommonPrefs.getPrefs().edit().putBoolean("Track.firstStart",  true).apply();
    }

    public static void logEvent(String event, String ...params) {
        Analytics.getInstance().sendEvent(event, params);
    }

    public static Analytics getInstance() {
        return AnalyticsHolder.instance;
    }

    /**
     * Treats the varargs as alternating key/value pairs: ("a", "1", "b") gives a bundle holding
     * a="1" and drops the trailing "b". Zero or one param sends no bundle at all.
     */
    private void sendEvent(String event, String ...params) {
        if (event == null || event.length() <= 0) {
            return;
        }

        Bundle bundle = null;

        if (params != null && params.length > 1) {
            bundle = new Bundle();
            String key = null;
            for (String s: params) {
                if (key != null) {
                    bundle.putString(key, s);
                    key = null;
                } else {
                    key = s;
                }
            }
        }

        firebaseAnalytics.logEvent(event, bundle);
    }

    public int getConnectionsCount() {
        return CommonPrefs.getPrefs().getInt("Track.connectionsCount", 0);
    }

    public void init(Context context) {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    /**
     * Returns true only when a start was pending. A second callback without a new
     * onStartConnection logs nothing and leaves the counter unchanged.
     */
    public boolean onConnected(String remoteRegionId) {
        boolean submitted = false;

        if (startPending) {
            //increment & store connections count
            int connectionsCount = getConnectionsCount();
            connectionsCount++;
            CommonPrefs.getPrefs().edit().putInt("Track.connectionsCount", connectionsCount).apply();

            logEvent("connected", FirebaseAnalytics.Param.ITEM_ID,
                    (remoteRegionId == null ? "" : remoteRegionId));
            submitted = true;

            startPending = false;
            stopPending = false;
        }

        return submitted;
    }

    public boolean onDisconnected() {
        boolean submitted = false;

        if (stopPending) {

            // The cast makes params a one-element array holding null, so sendEvent sends no
            // bundle.
            logEvent("disconnected", (String) null);
            submitted = true;

            //reset all
            startPending = false;
            stopPending = false;
        }

        return submitted;
    }

    public boolean onConnectionFailed(String region) {
        boolean submitted = false;

        if (startPending) {
            logEvent("connection_failed", FirebaseAnalytics.Param.ITEM_ID,
                    (region == null ? "" : region));
            submitted = true;

            //reset all
            startPending = false;
            stopPending = false;
        }

        return submitted;
    }

    public void onStartConnection() {
        startPending = true;
        stopPending = false;

        // Because stopPending is cleared here, a disconnect reported after a new start is not
        // logged.
        logEvent("select_content", FirebaseAnalytics.Param.CONTENT_TYPE, "start_connection");
    }

    public void onStopConnection() {
        stopPending = true;
        startPending = false;

        logEvent("select_content", FirebaseAnalytics.Param.CONTENT_TYPE, "stop_connection");
    }

    private static class AnalyticsHolder {
        static final Analytics instance = new Analytics();
    }
}
