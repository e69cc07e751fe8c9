// Stand-in for the OpenVPN engine's connection entry (the engine is native code for a device and
// is not rebuilt).
package de.blinkt.openvpn.core;

/**
 * Fields start as null, false or 0 in this stub, unlike the OpenVPN for Android class, which gives
 * them defaults.
 */
public class Connection {
    public String mServerName;
    public String mServerPort;
    public boolean mUseUdp;
    public boolean mEnabled;
    public int mConnectTimeout;
    public boolean mUseCustomConfig;
    public String mCustomConfiguration;
}
