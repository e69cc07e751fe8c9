// Stand-in for the OpenVPN engine's profile (the engine is native code for a device and is not
// rebuilt): it holds the fields the app sets and writes the OpenVPN client config from them.
package de.blinkt.openvpn;

import android.content.Context;

import de.blinkt.openvpn.core.Connection;

public class VpnProfile {
    public static final int TYPE_USERPASS = 3;
    public static final String DEFAULT_DNS1 = "8.8.8.8";
    public static final String DEFAULT_DNS2 = "8.8.4.4";
    private static final String INLINE_MARK = "[[INLINE]]";

    public String mName;
    public String mCaFilename;
    public String mClientCertFilename;
    public String mClientKeyFilename;
    public String mCrlFilename;
    public boolean mUseLzo;
    public int mAuthenticationType;
    public String mPKCS12Filename;
    public String mPKCS12Password;
    public String mPassword;
    public String mUsername;
    public String mKeyPassword;
    public boolean mExpectTLSCert;
    public boolean mCheckRemoteCN;
    public String mRemoteCN;
    public int mX509AuthType;
    public String mx509UsernameField;
    public boolean mUseTLSAuth;
    public String mTLSAuthFilename;
    public String mTLSAuthDirection;
    public String mCipher;
    public String mAuth;
    public boolean mRemoteRandom;
    public Connection[] mConnections;
    public boolean mUsePull;
    public String mIPv4Address;
    public String mIPv6Address;
    public String mDNS1;
    public String mDNS2;
    public boolean mOverrideDNS;
    public String mSearchDomain;
    public boolean mNobind;
    public boolean mUseDefaultRoute;
    public boolean mUseDefaultRoutev6;
    public String mCustomRoutes;
    public String mCustomRoutesv6;
    public boolean mRoutenopull;
    public boolean mAllowLocalLAN;
    public String mExcludedRoutes;
    public String mExcludedRoutesv6;
    public boolean mPersistTun;
    public boolean mPushPeerInfo;
    public String mConnectRetryMax;
    public String mConnectRetry;
    public String mConnectRetryMaxTime;
    public boolean mUseRandomHostname;
    public boolean mUseFloat;
    public int mMssFix;
    public boolean mUseCustomConfig;
    public String mCustomConfigOptions;
    public boolean mAllowedAppsVpnAreDisallowed;

    /**
     * Unlike the engine's profile, no UUID or field defaults are set: every field starts at its
     * Java default, so mConnections stays null until the app sets it.
     */
    public VpnProfile(String name) {
        mName = name;
    }

    // Text after the inline marker goes into a <tag> block; anything else names a file.
    private static void appendFile(StringBuilder cfg, String tag, String value) {
        int mark = value.indexOf(INLINE_MARK);
        if (mark >= 0) {
            cfg.append('<').append(tag).append(">\n")
                    .append(value.substring(mark + INLINE_MARK.length()).trim())
                    .append("\n</").append(tag).append(">\n");
        } else {
            cfg.append(tag).append(' ').append(value).append('\n');
        }
    }

    private static boolean isSet(String value) {
        return value != null && value.length() > 0;
    }

    /**
     * The context and configForOvpn3 are ignored, and many fields (DNS, routes, pull, client
     * certificate and key, nobind, persist-tun, mssfix) are never written, where the engine's
     * profile writes them.
     */
    public String getConfigFile(Context context, boolean configForOvpn3) {
        StringBuilder cfg = new StringBuilder();
        cfg.append("client\n").append("dev tun\n");
        if (mConnections != null) {
            // Every enabled connection is written flat; the engine puts each of several
            // connections in its own connection block and honours mRemoteRandom.
            for (Connection connection : mConnections) {
                if (connection == null || !connection.mEnabled) {
                    continue;
                }
                cfg.append("proto ").append(connection.mUseUdp ? "udp" : "tcp-client").append('\n');
                cfg.append("remote ").append(connection.mServerName).append(' ').append(connection.mServerPort).append('\n');
                if (connection.mConnectTimeout > 0) {
                    cfg.append("connect-timeout ").append(connection.mConnectTimeout).append('\n');
                }
                if (connection.mUseCustomConfig && isSet(connection.mCustomConfiguration)) {
                    cfg.append(connection.mCustomConfiguration).append('\n');
                }
            }
        }
        if (isSet(mConnectRetry)) {
            cfg.append("connect-retry ").append(mConnectRetry);
            if (isSet(mConnectRetryMaxTime)) {
                cfg.append(' ').append(mConnectRetryMaxTime);
            }
            cfg.append('\n');
        }
        if (isSet(mConnectRetryMax)) {
            cfg.append("connect-retry-max ").append(mConnectRetryMax).append('\n');
        }
        if (mAuthenticationType == TYPE_USERPASS) {
            cfg.append("auth-user-pass\n");
        }
        if (isSet(mCaFilename)) {
            appendFile(cfg, "ca", mCaFilename);
        }
        if (mUseTLSAuth && isSet(mTLSAuthFilename)) {
            appendFile(cfg, "tls-auth", mTLSAuthFilename);
            if (isSet(mTLSAuthDirection)) {
                cfg.append("key-direction ").append(mTLSAuthDirection).append('\n');
            }
        }
        if (isSet(mCipher)) {
            cfg.append("cipher ").append(mCipher).append('\n');
        }
        if (isSet(mAuth)) {
            cfg.append("auth ").append(mAuth).append('\n');
        }
        if (mUseLzo) {
            cfg.append("comp-lzo\n");
        }
        if (mCheckRemoteCN && isSet(mRemoteCN)) {
            // Always the name form; the engine's profile picks it from mX509AuthType.
            cfg.append("verify-x509-name ").append(mRemoteCN).append(" name\n");
        }
        if (mUseDefaultRoute) {
            cfg.append("redirect-gateway def1\n");
        }
        if (mUseCustomConfig && isSet(mCustomConfigOptions)) {
            cfg.append(mCustomConfigOptions).append('\n');
        }
        return cfg.toString();
    }
}
