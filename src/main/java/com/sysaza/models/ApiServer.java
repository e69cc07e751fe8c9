/*
 * Wraps one backend server address string, exposed read-only through a getter.
 */
package com.sysaza.models;

public class ApiServer {
    private String address;

    public String getAddress() {
        return address;
    }

}
