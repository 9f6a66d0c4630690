/*
 * Checked exception with a message and an integer error code; the code stays 0 until setErrorCode
 * is called.
 */
package com.adventnet.servicedesk;

public class ServiceDeskException extends Exception {
    private int errorCode;

    public ServiceDeskException(String message) {
        super(message);
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
