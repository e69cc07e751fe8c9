/*
 * Read-only pair of a VPN server's address and its location.
 */
package com.sysaza.models;

public class VpnServer {
    private String address;
    private VpnServerLocation location;

    public String getAddress() {
        return this.address;
    }

    public VpnServerLocation getLocation() {
        return this.location;
    }
}
