/*
 * Serializable read-only record of a client's email, link flag and two long timestamps.
 */
package com.sysaza.models;

import java.io.Serializable;

public class ClientInfo implements Serializable {
    private String email;
    private Integer linked;
    private long expiration_time;
    private long request_time;

    public String getEmail() {
        return this.email;
    }

    public long getExpiration_time() {
        return this.expiration_time;
    }

    public long getRequest_time() {
        return this.request_time;
    }

    /**
     * Only a stored value above zero counts as linked, so 0 and negative values read as unlinked.
     */
    public Boolean isLinked() {
        return this.linked > 0;
    }
}
