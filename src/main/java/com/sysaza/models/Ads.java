/*
 * Holds three integer advertising settings: an enabled flag and two interval values, all read
 * through getters.
 */
package com.sysaza.models;

public class Ads {
    private int enabled;

    private int offConsInterval;

    private int onConsInterval;

    public int getEnabled() {
        return enabled;
    }

    public int getOffConsInterval() {
        return offConsInterval;
    }

    public int getOnConsInterval() {
        return onConsInterval;
    }
}
