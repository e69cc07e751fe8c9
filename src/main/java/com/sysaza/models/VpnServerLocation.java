/*
 * Holds a latitude and longitude pair, both starting at zero.
 */
package com.sysaza.models;

public class VpnServerLocation {
    private double lat = 0.0d;
    private double lng = 0.0d;

    public double getLat() {
        return this.lat;
    }

    public double getLng() {
        return this.lng;
    }
}
