/*
 * Each test builds one object directly, mostly from hand-written JSON parsed by a shared Gson, and
 * asserts on its results without starting an activity or the backend. Analytics is the exception:
 * it is a singleton that writes to the shared prefs, so its check compares counts relative to
 * their starting values.
 */
package com.sysaza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.google.gson.Gson;
import com.sysaza.config.Analytics;
import com.sysaza.config.CommonPrefs;
import com.sysaza.config.RandomPicker;
import com.sysaza.config.StringUtils;
import com.sysaza.connection.ProfileBuilder;
import com.sysaza.connection.VpnStatus;
import com.sysaza.models.Config;
import com.sysaza.models.ConfigContainer;
import com.sysaza.models.VpnConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import de.blinkt.openvpn.VpnProfile;

/**
 * The rules that the jobs rest on: status levels, server picking, addresses, the profile, the
 * config's regions and container, and the connection analytics.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static final Gson GSON = new Gson();

    @Test
    public void vpnStatusFollowsLevelPrefixAndProcessState() {
        // The level string, the fourth argument, decides the flags: LEVEL_CONNECTED is connected,
        // LEVEL_CONNECTING_* is connecting, and LEVEL_START already counts as active.
        assertTrue(new VpnStatus("u", "CONNECTED", "", "LEVEL_CONNECTED").isConnected());
        assertTrue(new VpnStatus("u", "WAIT", "", "LEVEL_CONNECTING_NO_SERVER_REPLY_YET").isConnecting());
        assertTrue(new VpnStatus("u", "CONNECTING", "", "LEVEL_START").isActive());
        // A NOPROCESS state at LEVEL_NOTCONNECTED maps to DISCONNECTED and is not active.
        VpnStatus ended = new VpnStatus("u", "NOPROCESS", "", "LEVEL_NOTCONNECTED");
        assertFalse(ended.isActive());
        assertEquals(VpnStatus.ConnectionState.DISCONNECTED, ended.getState());
        // A status built from a state alone reports the level "app_level".
        VpnStatus refused = new VpnStatus(VpnStatus.ConnectionState.INVALID);
        assertTrue(refused.isInvalid());
        assertEquals("app_level", refused.getLevel());
        assertTrue(new VpnStatus(VpnStatus.ConnectionState.CONNECTING, "selecting server").isActive());
    }

    @Test
    public void pickerAvoidsRecentItemsAndKeepsCurrent() {
        RandomPicker<String> picker = new RandomPicker<>(new ArrayList<>(Arrays.asList("a", "b", "c")), "x", 60000, 2);
        // With nothing used yet, picks follow the list order: "a" first, then "b" once "a" is
        // marked used.
        assertEquals("a", picker.next(false));
        picker.markUsed("a");
        assertEquals("b", picker.next(false));
        picker.markUsed("b");
        // Two recent items reach the limit: picks stay among them until the window ends.
        assertTrue(Arrays.asList("a", "b").contains(picker.next(true)));
        // setCurrent makes next(true) return that item.
        picker.setCurrent("c");
        assertEquals("c", picker.next(true));
        picker.markUsed("c");
        // An empty list yields null rather than throwing.
        assertNull(new RandomPicker<String>(new ArrayList<>(), null, 1, 1).next(true));
    }

    @Test
    public void addressesAndDistances() {
        assertTrue(StringUtils.isIpAddress("127.0.0.1"));
        assertTrue(StringUtils.isIpAddress("::1"));
        assertFalse(StringUtils.isIpAddress("localhost"));
        assertFalse(StringUtils.isIpAddress("a.b:c:d"));
        // One degree of latitude along a meridian is about 111.2 km; 0.1 is the allowed error.
        assertEquals(111.2, StringUtils.distanceKm(0, 0, 1, 0), 0.1);
        // Only the first letter of each word is upper-cased, so "1st" becomes "1St", and the
        // double space is kept.
        assertEquals("1St  Go", StringUtils.capitalizeWords("1st  go"));
    }

    @Test
    public void profileTakesCredentialsProtocolAndInlineKeys() {
        // The config carries the CA in Base64; the profile must hold the decoded text inline.
        String ca = Base64.encodeToString("CA TEXT".getBytes(), Base64.NO_WRAP);
        VpnConfig config = GSON.fromJson("{\"name\":\"n\",\"protocol\":\"udp\",\"port\":\"1\",\"unSuffix\":\"-u\","
                + "\"pwSuffix\":\"-p\",\"ca\":\"" + ca + "\",\"protocols\":[{\"title\":\"oUDP\",\"proto\":\"udp\",\"port\":\"1194\"},"
                + "{\"title\":\"oTCP\",\"proto\":\"tcp\",\"port\":\"443\"}]}", VpnConfig.class);
        // The user base is joined with the suffixes: "id"+"-u" gives the username "id-u". The
        // password is the Base64 of "id"+"-p". The title "otcp" matches "oTCP" regardless of case,
        // which selects TCP on port 443.
        VpnProfile profile = new ProfileBuilder(config).setUserBase("id").setServerName("h").setProtocolTitle("otcp").build();
        assertEquals("id-u", profile.mUsername);
        assertEquals(Base64.encodeToString("id-p".getBytes(), Base64.NO_WRAP), profile.mPassword);
        assertEquals("[[NAME]]ca.crt[[INLINE]]CA TEXT", profile.mCaFilename);
        assertFalse(profile.mUseTLSAuth);
        assertFalse(profile.mConnections[0].mUseUdp);
        assertEquals("443", profile.mConnections[0].mServerPort);
        // An unknown title falls back to the first protocol.
        assertEquals("1194", new ProfileBuilder(config).setProtocolTitle("x").build().mConnections[0].mServerPort);

        // Explicit uname and passwd take priority over the user base. Without a protocols list,
        // the top-level port "2" is used.
        VpnConfig fixed = GSON.fromJson("{\"uname\":\"u\",\"passwd\":\"p\",\"protocol\":\"tcp\",\"port\":\"2\"}", VpnConfig.class);
        VpnProfile explicit = new ProfileBuilder(fixed).setUserBase("id").build();
        assertEquals("u", explicit.mUsername);
        assertEquals("p", explicit.mPassword);
        assertEquals("2", explicit.mConnections[0].mServerPort);
    }

    @Test
    public void regionLookupIgnoresCaseAndFallsBackToFirst() {
        // Codes are compared ignoring case. An unknown or null code falls back to the first
        // region, and an empty region list gives null.
        Config config = GSON.fromJson("{\"regions\":[{\"code\":\"de\"},{\"code\":\"US\"}]}", Config.class);
        assertEquals("US", config.getRegion("us").getCode());
        assertEquals("de", config.getRegion("xx").getCode());
        assertEquals("de", config.getRegion(null).getCode());
        assertNull(GSON.fromJson("{\"regions\":[]}", Config.class).getRegion("de"));
    }

    @Test
    public void containerReadsFirstRecordAndSecuredFlag() {
        // In the records form only the first record's fields are read, and a secured value of "1"
        // means secure. A record without a config fails, while the flat config/secure form
        // succeeds.
        ConfigContainer secured = GSON.fromJson("{\"records\":[{\"fields\":{\"config\":{\"value\":\"c\"},"
                + "\"secured\":{\"value\":\"1\"}}},{\"fields\":{\"config\":{\"value\":\"d\"}}}]}", ConfigContainer.class);
        assertTrue(secured.readRecords());
        assertEquals("c", secured.getConfig());
        assertTrue(secured.getSecure());
        assertFalse(GSON.fromJson("{\"records\":[{\"fields\":{}}]}", ConfigContainer.class).readRecords());
        assertTrue(GSON.fromJson("{\"config\":\"c\",\"secure\":false}", ConfigContainer.class).readRecords());
    }

    @Test
    public void connectionAnalyticsNeedRequestsFirst() {
        Analytics analytics = Analytics.getInstance();
        // The baseline is read first because the singleton and its prefs carry state between
        // tests.
        int count = analytics.getConnectionsCount();
        // onConnected counts only after onStartConnection, and it bumps the same
        // "Track.connectionsCount" pref that PurchaseTest sets. onDisconnected reports once, and
        // only after onStopConnection.
        assertFalse(analytics.onConnected("s"));
        analytics.onStartConnection();
        assertTrue(analytics.onConnected("s"));
        assertFalse(analytics.onConnectionFailed("s"));
        assertEquals(count + 1, CommonPrefs.getPrefs().getInt("Track.connectionsCount", 0));
        assertFalse(analytics.onDisconnected());
        analytics.onStopConnection();
        assertTrue(analytics.onDisconnected());
        assertFalse(analytics.onDisconnected());
    }
}
