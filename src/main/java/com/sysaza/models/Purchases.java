package com.sysaza.models;

/**
 * Groups the monthly, trial and yearly Purchase entries of a Config behind read-only getters.
 */
public class Purchases {
    private Purchase monthly;
    private Purchase trial;
    private Purchase yearly;

    public Purchase getMonthly() {
        return this.monthly;
    }

    public Purchase getTrial() {
        return this.trial;
    }

    public Purchase getYearly() {
        return this.yearly;
    }
}
