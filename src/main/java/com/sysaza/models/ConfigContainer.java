/*
 * Serializable holder that unpacks a list of records into a config string and a secure flag.
 * readRecords takes the first record's "config" and "secured" fields, then drops the records.
 */
package com.sysaza.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class ConfigContainer implements Serializable {
    private String config;
    private ArrayList<Record> records;
    private Boolean secure;

    public String getConfig() {
        return this.config;
    }

    public Boolean getSecure() {
        return this.secure;
    }

    /**
     * Returns whether a config string is present, so it is still true on later calls after the
     * records are gone.
     */
    public Boolean readRecords() {
        if (this.records != null && this.records.size() > 0) {
            try {
                Record record = this.records.get(0);
                this.config = record.fields.get("config").value;
                // Only the exact string "1" marks the config as secure.
                this.secure = record.fields.get("secured").value.equals("1");
            } catch (Exception unused) {
            }
            // Cleared even when extraction threw, so the records are never parsed twice.
            this.records = null;
        }
        return this.config != null;
    }

    class Field {
        String value;

        Field() {
        }
    }

    class Record {
        HashMap<String, Field> fields;

        Record() {
        }
    }
}
