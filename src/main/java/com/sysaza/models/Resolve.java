/*
 * Holds a list of answers and records its creation time when the object is constructed.
 */
package com.sysaza.models;

import java.util.ArrayList;
import java.util.Date;

public class Resolve {
    private ArrayList<ResolveAnswer> answer;

    private Date created = new Date();

    public ArrayList<ResolveAnswer> getAnswer() {
        return this.answer;
    }

    public Date getCreated() {
        return this.created;
    }
}
