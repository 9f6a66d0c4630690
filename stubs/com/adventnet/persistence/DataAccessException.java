// Stand-in for the outside persistence framework: a failed database read or write with its error code (ErrorCodes,
// or the database's own code for any other failure).
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private final int errorCode;

    public DataAccessException(String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
