/*
 * Read-only bundle of VPN connection settings: auth and cipher strings, certificate material,
 * credentials with suffixes, endpoint port and protocol, a list of alternative protocols, and
 * retry and timeout options. Several fields start with defaults that hold until something
 * overwrites them.
 */
package com.sysaza.models;

import java.util.ArrayList;

public class VpnConfig {
    private String auth;
    private String ca;
    private String cipher;
    /**
     * Defaults to 25 when nothing else is set.
     */
    private int connectTimeout = 25;
    /**
     * The retry settings are kept as strings, not numbers, defaulting to "1", "0" and "5".
     */
    private String connectionRetry = "1";
    private String connectionRetryMax = "0";
    private String connectionRetryMaxTime = "5";
    private String customOptions;
    private String name;
    private String passwd;
    private String port;
    private String protocol;
    /**
     * Alternative endpoints, each pairing a port and protocol string with a display title.
     */
    private ArrayList<VpnProtocol> protocols;
    private String pwSuffix;
    private String remoteCN;
    private String ta;
    private String unSuffix;
    private String uname;
    /**
     * Integer flag rather than a boolean, starting at 1.
     */
    private int useLzo = 1;

    public String getAuth() {
        return this.auth;
    }

    public String getCa() {
        return this.ca;
    }

    public String getCipher() {
        return this.cipher;
    }

    public int getConnectTimeout() {
        return this.connectTimeout;
    }

    public String getConnectionRetry() {
        return this.connectionRetry;
    }

    public String getConnectionRetryMax() {
        return this.connectionRetryMax;
    }

    public String getConnectionRetryMaxTime() {
        return this.connectionRetryMaxTime;
    }

    public String getCustomOptions() {
        return this.customOptions;
    }

    public String getName() {
        return this.name;
    }

    public String getPasswd() {
        return this.passwd;
    }

    public String getPort() {
        return this.port;
    }

    public String getProtocol() {
        return this.protocol;
    }

    public ArrayList<VpnProtocol> getProtocols() {
        return this.protocols;
    }

    public String getPwSuffix() {
        return this.pwSuffix;
    }

    public String getRemoteCN() {
        return this.remoteCN;
    }

    public String getTa() {
        return this.ta;
    }

    public String getUnSuffix() {
        return this.unSuffix;
    }

    public String getUname() {
        return this.uname;
    }

    public int getUseLzo() {
        return this.useLzo;
    }
}
