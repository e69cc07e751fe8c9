/*
 * Turns a VpnConfig plus a caller-supplied server address, protocol title and user base into an
 * OpenVPN VpnProfile, and renders a profile into config text. Callers set the optional values with
 * the chained setters and then call build. build first derives credentials and inline certificates
 * into instance fields, then copies them, with the chosen protocol and port, into a new profile
 * that holds a single Connection.
 */
package com.sysaza.connection;

import android.content.Context;
import android.util.Base64;

import com.sysaza.models.VpnConfig;
import com.sysaza.models.VpnProtocol;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.Connection;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class ProfileBuilder {
    private VpnConfig config;

    /**
     * Filled by resolveCredentials on each build; either may stay null when neither the config nor
     * userBase supplies it.
     */
    private String username;
    private String password;

    /**
     * These stay null when the config has no CA or TA value, which later leaves the CA empty and
     * TLS auth off.
     */
    private String caCert;
    private String taKey;

    /**
     * These three are only read during build, so the setters must be called before it.
     */
    private String userBase;
    private String protocolTitle;
    private String serverName;

    public ProfileBuilder(VpnConfig cfg) {
        config = cfg;
    }


    /**
     * Returns null when either argument is null; otherwise the text comes from the profile's own
     * getConfigFile, with false as its second argument.
     */
    public static String buildConfigFile(Context context, VpnProfile profile) {
        if (context == null || profile == null) {
            return null;
        }

        return profile.getConfigFile(context, false);
    }

    // Certificates are passed to OpenVPN inline, prefixed with the inline marker.
    private void decodeCertificates() {
        String ca = config.getCa();

        if (ca != null && ca.length() > 0) {
            byte[] caData = Base64.decode(ca.getBytes(), Base64.NO_WRAP);
            caCert = new String(caData, StandardCharsets.UTF_8);
            caCert = "[[NAME]]ca.crt[[INLINE]]" + caCert;
        }

        String ta = config.getTa();

        if (ta != null && ta.length() > 0) {
            byte[] taData = Base64.decode(ta.getBytes(), Base64.NO_WRAP);

            // An empty decoded key leaves taKey null, so TLS auth stays off.
            if (taData != null && taData.length > 0) {
                taKey = new String(taData, StandardCharsets.UTF_8);
                taKey = "[[NAME]]ta.key[[INLINE]]" + taKey;
            }
        }
    }

    /**
     * An explicit uname or passwd from the config wins; otherwise userBase plus the matching
     * suffix is used, and a null suffix adds nothing. Only the derived password is Base64-encoded:
     * userBase abc with no suffixes gives username abc and password YWJj.
     */
    private void resolveCredentials() {
        username = config.getUname();

        if (username == null && userBase != null) {
            username = userBase + (config.getUnSuffix() != null ? config.getUnSuffix() : "");
        }

        password = config.getPasswd();

        if (password == null && userBase != null) {
            String pw = userBase + (config.getPwSuffix() != null ? config.getPwSuffix() : "");

            password = Base64.encodeToString(pw.getBytes(), Base64.NO_WRAP);
        }
    }

    public VpnProfile build() {
        // Both helpers fill the fields read below, so they must run before the profile is filled.
        resolveCredentials();
        decodeCertificates();

        String protocol = config.getProtocol();
        String port = config.getPort();

        ArrayList<VpnProtocol> protocols = config.getProtocols();

        // With a protocol list, the first entry is the default, and an entry whose title matches
        // protocolTitle ignoring case replaces it; with a null or empty list, the config's own
        // protocol and port stay. For entries titled TCP and UDP and the title udp, the UDP
        // entry's proto and port are used.
        if (protocols != null && protocols.size() > 0) {
            VpnProtocol vp = protocols.get(0);

            if (protocolTitle != null) {
                for (VpnProtocol p : protocols) {
                    if (p.getTitle().equalsIgnoreCase(protocolTitle)) {
                        vp = p;
                        break;
                    }
                }
            }

            protocol = vp.getProto();
            port = vp.getPort();
        }

        VpnProfile p = new VpnProfile(config.getName());
        p.mName = config.getName();

        // A missing CA is stored as an empty string rather than null.
        p.mCaFilename = caCert == null ? "" : caCert;
        p.mClientCertFilename = null;
        p.mClientKeyFilename = null;
        p.mCrlFilename = null;

        p.mUseLzo = config.getUseLzo() > 0;

        p.mAuthenticationType = VpnProfile.TYPE_USERPASS;

        p.mPKCS12Filename = null;
        p.mPKCS12Password = null;

        p.mPassword = password;
        p.mUsername = username;
        p.mKeyPassword = "";

        p.mExpectTLSCert = false;

        p.mCheckRemoteCN = config.getRemoteCN() != null;
        p.mRemoteCN = config.getRemoteCN();

        p.mX509AuthType = 3;
        p.mx509UsernameField = null;

        p.mUseTLSAuth = taKey != null;
        p.mTLSAuthFilename = taKey;
        // Direction 1 is set only together with a TLS key; otherwise the direction is empty.
        p.mTLSAuthDirection = taKey != null ? "1" : "";

        p.mCipher = config.getCipher();
        p.mAuth = config.getAuth();

        p.mRemoteRandom = false;

        Connection c = new Connection();
        c.mServerPort = port;
        c.mServerName = serverName;
        c.mEnabled = true;
        c.mConnectTimeout = config.getConnectTimeout();
        // protocol must be non-null here; only udp, in any case, sets mUseUdp, and any other value
        // leaves it false.
        c.mUseUdp = protocol.equalsIgnoreCase("udp");
        c.mUseCustomConfig = false;
        c.mCustomConfiguration = "";

        p.mConnections = new Connection[]{c};

        p.mUsePull = true;
        p.mIPv4Address = null;
        p.mIPv6Address = null;
        p.mDNS1 = VpnProfile.DEFAULT_DNS1;
        p.mDNS2 = VpnProfile.DEFAULT_DNS2;
        p.mOverrideDNS = false;
        p.mSearchDomain = "";
        p.mNobind = false;

        p.mUseDefaultRoute = true;
        p.mUseDefaultRoutev6 = true;
        p.mCustomRoutes = null;
        p.mCustomRoutesv6 = null;
        p.mRoutenopull = false;
        p.mAllowLocalLAN = true;
        p.mExcludedRoutes = null;
        p.mExcludedRoutesv6 = null;

        p.mPersistTun = false;
        p.mPushPeerInfo = false;

        p.mConnectRetryMax = config.getConnectionRetryMax();
        p.mConnectRetry = config.getConnectionRetry();
        p.mConnectRetryMaxTime = config.getConnectionRetryMaxTime();
        p.mUseRandomHostname = false;
        p.mUseFloat = false;
        p.mMssFix = 0;

        p.mUseCustomConfig = config.getCustomOptions() != null;
        p.mCustomConfigOptions = config.getCustomOptions();

        p.mAllowedAppsVpnAreDisallowed = true;

        return p;
    }

    public ProfileBuilder setUserBase(String userBase) {
        this.userBase = userBase;
        return this;
    }

    public ProfileBuilder setProtocolTitle(String protocolTitle) {
        this.protocolTitle = protocolTitle;
        return this;
    }

    public ProfileBuilder setServerName(String serverName) {
        this.serverName = serverName;
        return this;
    }
}
