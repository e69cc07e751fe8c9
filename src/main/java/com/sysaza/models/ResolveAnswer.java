/*
 * Wraps a single answer data string exposed through one getter.
 */
package com.sysaza.models;

public class ResolveAnswer {
    private String data;

    public String getData() {
        return this.data;
    }
}
