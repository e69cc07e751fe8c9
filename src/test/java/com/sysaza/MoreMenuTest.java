/*
 * Robolectric tests of the more menu and of what follows a connection. They cover the four menu
 * entries, the rate dialog and when it appears, the support mail and sharing. They also check when
 * an interstitial or the purchase screen shows, and the analytics events. Ads and analytics are
 * checked through log lines the SDK classes write under their TAGs, so assertions match exact
 * messages. Connections are driven by tapping vpnSwitch and waiting for the status text.
 * "Track.connectionsCount" is preset to choose what happens after a connect.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.sysaza.config.CommonPrefs;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.DeviceInfo;
import com.sysaza.vpn.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class MoreMenuTest extends AppTestBase {
    /**
     * Expected log messages for the two interstitials, matched under InterstitialAd.TAG.
     */
    private static final String ON_CONNECT_AD = "shown ca-app-pub-0000000000000000/0000000001";
    private static final String ON_DISCONNECT_AD = "shown ca-app-pub-0000000000000000/0000000002";

    private static ListView openMore(MainActivity activity) {
        activity.findViewById(R.id.moreButton).performClick();
        idle();
        return latestAlert().getListView();
    }

    private static Intent choose(MainActivity activity, int entry) {
        shadowOf(openMore(activity)).performItemClick(entry);
        idle();
        // getNextStartedActivity removes the intent it returns and gives null when nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static void tapSwitchUntil(MainActivity activity, int status) {
        activity.findViewById(R.id.vpnSwitch).performClick();
        // Each tap toggles the connection, and the wait ends on the given status string.
        AppHarness.waitFor(() -> text(activity, R.id.statusTextView).equals(activity.getString(status)));
    }

    private static long analytics(String message) {
        // Counts only messages equal to the given text.
        return ShadowLog.getLogsForTag(FirebaseAnalytics.TAG).stream().filter(item -> item.msg.equals(message)).count();
    }

    @Test
    public void menuListsFourEntriesWithIcons() {
        MainActivity activity = startMain();
        ListView list = openMore(activity);
        String[] titles = {activity.getString(R.string.sign_in), activity.getString(R.string.rate_us),
                activity.getString(R.string.contact_us), activity.getString(R.string.share)};
        assertEquals(titles.length, list.getAdapter().getCount());
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.title)).getText().toString());
            assertNotNull(((ImageView) row.findViewById(R.id.icon)).getDrawable());
        }
        TextView account = list.getAdapter().getView(0, null, list).findViewById(R.id.title);
        // The account row alone is drawn in the accent colour.
        assertEquals(activity.getColor(R.color.colorAccent), account.getCurrentTextColor());
    }

    @Test
    public void rateDialogOpensStoreOrRemindsLater() {
        Context context = RuntimeEnvironment.getApplication();
        MainActivity activity = startMain();
        choose(activity, 1);
        AlertDialog dialog = latestAlert();
        assertEquals(activity.getString(R.string.rate_dialog_title), String.valueOf(shadowOf(dialog).getTitle()));
        // When opened from the menu, the dialog hides its never button.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());

        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The later button saves a reminder time.
        assertTrue(context.getSharedPreferences("rate_prompt_prefs", Context.MODE_PRIVATE).getLong("lastReminderTime", 0) > 0);

        choose(activity, 1);
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(Uri.parse("market://details?id=com.sysaza.vpn"), shadowOf(activity).getNextStartedActivity().getData());
        // Rating now also turns the prompt off for good.
        assertFalse(context.getSharedPreferences("rate_prompt_prefs", Context.MODE_PRIVATE).getBoolean("enabled", true));
    }

    @Test
    public void ratePromptShowsAfterThreeLaunchesAndThreeDays() {
        Context context = RuntimeEnvironment.getApplication();
        AppHarness.waitFor(() -> ConfigManager.getInstance().getConfig() != null);
        // With the trial timestamp set to now, the three launches below must show no dialog at
        // all.
        CommonPrefs.getPrefs().edit().putLong("MainActivity.lastTrialOnStart", System.currentTimeMillis()).apply();
        for (int launch = 1; launch <= 3; launch++) {
            // These launches raise the count to three, but the install time saved on the first
            // launch is still recent, so nothing appears.
            Robolectric.buildActivity(MainActivity.class).setup();
            assertNull(ShadowAlertDialog.getLatestDialog());
        }

        context.getSharedPreferences("rate_prompt_prefs", Context.MODE_PRIVATE).edit()
                .putLong("installTime", System.currentTimeMillis() - 4 * 86400000L).apply();
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        // The event's parameters may be logged in either order, so the two forms are summed and
        // must total exactly one.
        assertEquals(1, analytics("select_content content_type=rate_app item_id=" + DialogInterface.BUTTON_NEUTRAL)
                + analytics("select_content item_id=" + DialogInterface.BUTTON_NEUTRAL + " content_type=rate_app"));

        Robolectric.buildActivity(MainActivity.class).setup();
        // A reminder was just saved, so this launch shows nothing new and the latest dialog is
        // still the same one.
        assertSame(dialog, latestAlert());
    }

    @Test
    public void contactUsMailsSupportWithDiagnostics() {
        MainActivity activity = startMain();
        // The started intent is a chooser, and the mail itself is its EXTRA_INTENT.
        Intent mail = choose(activity, 2).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("support@company.example", mailTo.getTo());
        String version = DeviceInfo.getInstance().getAppVersion();
        // The subject is contact_support followed by " [Android][<app version>][DE][F]".
        assertEquals(activity.getString(R.string.contact_support) + " [Android][" + version + "][DE][F]", mailTo.getSubject());
        assertTrue(mailTo.getBody().endsWith(
                " (3/F/" + DeviceInfo.getInstance().getDeviceId().substring(0, 10) + "/DE)"));

        // With activity checks on, starting an intent that no activity resolves fails, and the app
        // shows the contact_us_no_clients toast instead.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        choose(activity, 2);
        assertEquals(activity.getString(R.string.contact_us_no_clients), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareSendsShareMessage() {
        MainActivity activity = startMain();
        Intent chooser = choose(activity, 3);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(activity.getString(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void interstitialsShowOnTheirConnectionCounts() {
        MainActivity activity = startMain();
        assertTrue(logged(InterstitialAd.TAG, "loading ca-app-pub-0000000000000000/0000000001"));
        assertTrue(logged(InterstitialAd.TAG, "loading ca-app-pub-0000000000000000/0000000002"));
        // Preset count 1: the first connect shows the on-connect ad and its disconnect shows
        // nothing. The next connect and disconnect show the on-disconnect ad.
        CommonPrefs.getPrefs().edit().putInt("Track.connectionsCount", 1).apply();
        tapSwitchUntil(activity, R.string.status_connected);
        assertTrue(logged(InterstitialAd.TAG, ON_CONNECT_AD));
        tapSwitchUntil(activity, R.string.tap_to_connect);
        assertFalse(logged(InterstitialAd.TAG, ON_DISCONNECT_AD));

        tapSwitchUntil(activity, R.string.status_connected);
        tapSwitchUntil(activity, R.string.tap_to_connect);
        assertTrue(logged(InterstitialAd.TAG, ON_DISCONNECT_AD));
    }

    @Test
    public void purchasePromptTakesPlaceOfAdAndPremiumSeesNeither() {
        MainActivity activity = startMain();
        // Preset count 9: connecting starts an activity instead of the on-connect ad.
        CommonPrefs.getPrefs().edit().putInt("Track.connectionsCount", 9).apply();
        tapSwitchUntil(activity, R.string.status_connected);
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged(InterstitialAd.TAG, ON_CONNECT_AD));
        tapSwitchUntil(activity, R.string.tap_to_connect);

        makePremium();
        // Preset count 11 for a premium client: connecting starts no activity and shows no ad.
        CommonPrefs.getPrefs().edit().putInt("Track.connectionsCount", 11).apply();
        tapSwitchUntil(activity, R.string.status_connected);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(logged(InterstitialAd.TAG, ON_CONNECT_AD));
    }

    @Test
    public void analyticsFollowConnectionAndChoices() {
        MainActivity activity = startMain();
        // APP_OPEN is logged once per start.
        assertEquals(1, analytics(FirebaseAnalytics.Event.APP_OPEN));
        tapSwitchUntil(activity, R.string.status_connected);
        assertEquals(1, analytics("select_content content_type=start_connection"));
        // The connected event carries the server address localhost.
        assertEquals(1, analytics("connected item_id=localhost"));
        tapSwitchUntil(activity, R.string.tap_to_connect);
        assertEquals(1, analytics("select_content content_type=stop_connection"));
        // One more idle lets the disconnected event be logged.
        AppHarness.waitFor(() -> true);
        assertEquals(1, analytics("disconnected"));

        // fr's server, fr1.vpn.invalid, fails to connect, and the disconnected count stays 1, so
        // the failed attempt logs connection_failed but not disconnected.
        ConfigManager.getInstance().setRegionCode("fr");
        activity.findViewById(R.id.vpnSwitch).performClick();
        AppHarness.waitFor(() -> analytics("connection_failed item_id=fr1.vpn.invalid") == 1);
        assertEquals(1, analytics("disconnected"));
    }
}
