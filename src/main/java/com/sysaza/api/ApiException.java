/*
 * Checked exception for a non-success HTTP response; it keeps only the status message.
 */
package com.sysaza.api;

public class ApiException extends Exception {
    public ApiException(int statusCode, String statusMessage)
    {
        super(statusMessage);
    }
}
