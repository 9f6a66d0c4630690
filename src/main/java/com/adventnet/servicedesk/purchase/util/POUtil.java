/*
 * Formats a number with a bounded count of fraction digits, using a fixed locale.
 */
package com.adventnet.servicedesk.purchase.util;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class POUtil {

    public String format(Double value, int minFractionDigits, int maxFractionDigits) {
        // Locale.ROOT keeps the decimal separator a dot whatever the default locale, and pattern
        // "0" keeps at least one integer digit. For example, 2.0 with min 2 and max 2 gives
        // "2.00", and 0.5 with max 1 gives "0.5".
        DecimalFormat format = new DecimalFormat("0", DecimalFormatSymbols.getInstance(Locale.ROOT));
        format.setMinimumFractionDigits(minFractionDigits);
        format.setMaximumFractionDigits(maxFractionDigits);
        return format.format(value);
    }
}
