/*
 * Exception that carries an IabError. Every constructor funnels into the (IabError, Exception)
 * one, which keeps the error for getError.
 */
package com.sysaza.util;

public class IabException extends Exception {
    IabError error;

    public IabException(int response, String message) {
        this(new IabError(response, message));
    }
    public IabException(int response, String message, Exception cause) {
        this(new IabError(response, message), cause);
    }
    public IabException(IabError error) {
        this(error, null);
    }
    public IabException(IabError error, Exception cause) {
        // The message comes from the error, so a null error throws NullPointerException here
        // before the field is set.
        super(error.getMessage(), cause);
        this.error = error;
    }

    public IabError getError() {
        return error;
    }
}
