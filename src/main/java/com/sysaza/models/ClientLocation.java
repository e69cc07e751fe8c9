/*
 * Read-only holder of a client's country code, latitude and longitude. Having no setters or
 * constructor, it gets its fields filled by whatever deserializes it.
 */
package com.sysaza.models;

import java.io.Serializable;

public class ClientLocation implements Serializable {
    private String country_code;
    private double latitude;
    private double longitude;

    public String getCountry_code() {
        return this.country_code;
    }

    public double getLatitude() {
        return this.latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }
}
