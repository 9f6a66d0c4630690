/*
 * Formats epoch milliseconds as text, building a new SimpleDateFormat for the pattern on each call
 * and using the default time zone.
 */
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateTime {

    public static String longdateToString(Long millis, String pattern) {
        return new SimpleDateFormat(pattern).format(new Date(millis));
    }
}
