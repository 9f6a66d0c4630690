// Stand-in for the outside persistence framework: error codes carried by DataAccessException.
package com.adventnet.persistence;

public final class ErrorCodes {
    public static final int ER_DUP_ENTRY = 1062;
    public static final int ER_NO_REFERENCED_ROW = 1216;
    public static final int ER_BAD_NULL_ERROR = 1048;
    public static final int ER_NO_DATA_EXISTS = 18020;
    public static final int ER_LICENSE_WSCOUNT_VIOLATION = 18021;
    public static final int ER_WS_ALREADY_DISCOVERED = 18022;

    private ErrorCodes() {
    }
}
