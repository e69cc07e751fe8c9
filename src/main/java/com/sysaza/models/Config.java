/*
 * Read-only model of the application configuration: ads settings, backend server lists, purchases,
 * VPN regions and the shared VPN connection settings. The class has no setters or constructor, so
 * fields are filled from outside and callers read them through getters. getRegion adds a lookup
 * over the regions list. A static byte array is also exposed.
 */
package com.sysaza.models;

import java.util.ArrayList;
import java.util.Iterator;

public class Config {

    /**
     * Returns the same static array on every call, so a caller that writes into it changes what
     * later callers read.
     */
    public static byte[] getConfigPassword() {
        return encodedPassword;
    }

    private static final byte[] encodedPassword = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    public Ads getAds() {
        return this.ads;
    }

    public ArrayList<ApiServer> getBackendServers() {
        return this.backendServers;
    }

    public ArrayList<ApiServer> getFreeBackendServers() {
        return this.freeBackendServers;
    }

    public int getFreeTrialOnStart() {
        return this.freeTrialOnStart;
    }

    public String getGppc() {
        return this.gppc;
    }

    public int getPurchaseOnConsInterval() {
        return this.purchaseOnConsInterval;
    }

    public Purchases getPurchases() {
        return this.purchases;
    }

    public int getRateAppSigEvents() {
        return this.rateAppSigEvents;
    }

    // Returns the region matching the code, or the first region when none matches
    public VpnRegion getRegion(String code) {
        // An absent or empty list yields null, unlike a miss on a non-empty list.
        if (this.regions != null && this.regions.size() > 0) {
            if (code != null) {
                Iterator<VpnRegion> it = this.regions.iterator();
                while (it.hasNext()) {
                    VpnRegion vpnRegion = it.next();
                    // Case is ignored, so code "de" matches a region coded "DE"; regions without a
                    // code are skipped.
                    if (vpnRegion.getCode() != null && vpnRegion.getCode().equalsIgnoreCase(code)) {
                        return vpnRegion;
                    }
                }
            }
            // Reached for a null code and for an unmatched one, e.g. code "zz" over regions [de,
            // us] returns de.
            return this.regions.get(0);
        }
        return null;
    }

    public ArrayList<VpnRegion> getRegions() {
        return this.regions;
    }

    public int getV() {
        return this.v;
    }

    public VpnConfig getVpnConfig() {
        return this.vpnConfig;
    }

    private Ads ads;
    private ArrayList<ApiServer> backendServers;
    private ArrayList<ApiServer> freeBackendServers;
    private int freeTrialOnStart;
    private String gppc;
    private int purchaseOnConsInterval;
    private Purchases purchases;
    private int rateAppSigEvents;

    /**
     * Order matters: getRegion treats the first entry as the default.
     */
    private ArrayList<VpnRegion> regions;

    private int v;
    private VpnConfig vpnConfig;
}
