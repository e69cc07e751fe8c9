/*
 * Read-only result holding an integer code with long request and expiration timestamps, exposed
 * through getters.
 */
package com.sysaza.models;

public class Subscription {
    private int code;
    private long expiration_time;
    private long request_time;

    public int getCode() {
        return this.code;
    }

    public long getExpiration_time() {
        return this.expiration_time;
    }

    public long getRequest_time() {
        return this.request_time;
    }
}
