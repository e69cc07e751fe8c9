/*
 * End-to-end Robolectric tests of MainActivity's connection controls: the switch, the toggle, a
 * refused VPN permission, a failing region, the location list and the protocol radio. Results are
 * read three ways: the status text and its colour, the stored switch pref, and the last config
 * logged under OpenVpnApiService.TAG. That config shows the username, protocol and remote address
 * that were actually used.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.sysaza.config.CommonPrefs;
import com.sysaza.config.ConfigManager;
import com.sysaza.config.DeviceInfo;
import com.sysaza.vpn.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

import de.blinkt.openvpn.api.OpenVpnApiService;

public class VpnTest extends AppTestBase {
    private static boolean switchOn() {
        // The default of false means a missing key counts as off.
        return CommonPrefs.getPrefs().getBoolean("MainActivity.vpnSwitch", false);
    }

    private static String startedConfig() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(OpenVpnApiService.TAG);
        // The newest log entry stands for the config most recently started; null means none was
        // started.
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }

    /**
     * Takes a string resource id and waits until the status shows its resolved text.
     */
    private static void waitForStatus(MainActivity activity, int text) {
        AppHarness.waitFor(() -> text(activity, R.id.statusTextView).equals(activity.getString(text)));
    }

    @Test
    public void switchConnectsToNearestServerOfFirstRegion() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.vpnSwitch).performClick();

        assertTrue(switchOn());
        // Checked straight after the click, before any wait: the screen is connecting, in the
        // notice colour.
        assertEquals(activity.getString(R.string.status_connecting), text(activity, R.id.statusTextView));
        assertEquals(activity.getColor(R.color.statusNotice), ((TextView) activity.findViewById(R.id.statusTextView)).getCurrentTextColor());
        waitForStatus(activity, R.string.status_connected);
        assertEquals(activity.getColor(R.color.statusActive), ((TextView) activity.findViewById(R.id.statusTextView)).getCurrentTextColor());
        assertTrue(((ToggleButton) activity.findViewById(R.id.vpnToggleButton)).isChecked());

        // Berlin's nearest server is "localhost", dialled at the address the backend resolved.
        String config = startedConfig();
        // The username is the device id plus the "-u" suffix. (?s) lets .* span lines. Either
        // loopback form is accepted because the resolved address may be IPv4 or IPv6.
        assertTrue(config, config.contains("for " + DeviceInfo.getInstance().getDeviceId() + "-u "));
        assertTrue(config, config.matches("(?s).*\nproto udp\nremote (127\\.0\\.0\\.1|0:0:0:0:0:0:0:1) 1194\n.*"));
        assertTrue(AppHarness.lastBackendLine("POST /api/dns/resolve").contains("\"name\":\"localhost\""));
    }

    @Test
    public void toggleDisconnects() {
        MainActivity activity = startMain();
        activity.findViewById(R.id.vpnToggleButton).performClick();
        waitForStatus(activity, R.string.status_connected);

        activity.findViewById(R.id.vpnToggleButton).performClick();
        waitForStatus(activity, R.string.tap_to_connect);
        assertFalse(switchOn());
        assertFalse(((ToggleButton) activity.findViewById(R.id.vpnToggleButton)).isChecked());
    }

    @Test
    public void refusedPermissionAsksToGrantVpn() {
        MainActivity activity = startMain();
        // A non-null prepare intent means the permission is not yet granted, so the app has to
        // request it.
        ShadowVpnService.setPrepareResult(new Intent("android.net.vpn.PREPARE"));
        activity.findViewById(R.id.vpnSwitch).performClick();

        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cancelling that request must leave the switch off and ask for the permission.
        shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.grant_vpn_to_continue), text(activity, R.id.statusTextView));
        assertFalse(switchOn());
    }

    @Test
    public void failedConnectionShowsFailureDialog() {
        MainActivity activity = startMain();
        ConfigManager.getInstance().setRegionCode("fr");
        activity.findViewById(R.id.vpnSwitch).performClick();

        // With region "fr" the connection is expected to fail, so the test waits for the switch
        // pref to turn itself off.
        AppHarness.waitFor(() -> !switchOn());
        AlertDialog dialog = latestAlert();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.connection_failed_message),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(activity.getString(R.string.tap_to_connect), text(activity, R.id.statusTextView));
    }

    private static ListView openLocations(MainActivity activity) {
        activity.findViewById(R.id.regionButton).performClick();
        idle();
        // idle() lets the dialog show; the list of the latest alert holds one row per region.
        return latestAlert().getListView();
    }

    @Test
    public void locationListMarksPremiumAndFreeRegionConnects() {
        MainActivity activity = startMain();
        ListView list = openLocations(activity);
        // Four rows: row 2 is a premium region with tags and both icons, and row 1 has no premium
        // icon.
        assertEquals(4, list.getAdapter().getCount());
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("United States", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Streaming", ((TextView) row.findViewById(R.id.tags)).getText().toString());
        assertTrue(((ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
        assertTrue(((ImageView) row.findViewById(R.id.premium_icon)).getDrawable() != null);
        assertNull(((ImageView) list.getAdapter().getView(1, null, list).findViewById(R.id.premium_icon)).getDrawable());

        // A premium region opens the purchase screen and stores nothing.
        shadowOf(list).performItemClick(2);
        idle();
        assertEquals(PurchaseActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(ConfigManager.getInstance().getRegionCode());

        // A free region is stored and shown, and an inactive VPN connects to it: its one server by IP.
        list = openLocations(activity);
        shadowOf(list).performItemClick(1);
        assertEquals("gb", ConfigManager.getInstance().getRegionCode());
        assertEquals("United Kingdom \u25BC", text(activity, R.id.regionButton));
        waitForStatus(activity, R.string.status_connected);
        // Unlike the host-name server, only the IPv4 address can appear here.
        assertTrue(startedConfig().contains("\nremote 127.0.0.1 1194\n"));

        // Another region while connected disconnects.
        list = openLocations(activity);
        shadowOf(list).performItemClick(0);
        // Choosing region 0 while connected ends at the tap-to-connect status.
        waitForStatus(activity, R.string.tap_to_connect);
    }

    @Test
    public void protocolChoiceIsStoredAndUsedInNextProfile() {
        MainActivity activity = startMain();
        RadioButton tcp = activity.findViewById(R.id.tcpRadio);
        tcp.performClick();
        // The stored value is the protocol title "oTCP", which the profile later matches.
        assertEquals("oTCP", ConfigManager.getInstance().getProtocol());

        activity.findViewById(R.id.vpnSwitch).performClick();
        waitForStatus(activity, R.string.status_connected);
        assertTrue(tcp.isChecked());
        // TCP appears as "proto tcp-client", with port 443 taken from the oTCP entry.
        assertTrue(startedConfig(), startedConfig().matches("(?s).*\nproto tcp-client\nremote \\S+ 443\n.*"));
    }
}
