/*
 * Formats an int with grouping separators in the default locale, e.g. 1234567 becomes "1,234,567"
 * where commas are used.
 */
package com.synera.cards.merchant.helper;

import java.text.DecimalFormat;

public class NumberHelper {
    public static String formatInt(int num) {
        DecimalFormat myFormatter = new DecimalFormat("#,###,###");
        return myFormatter.format(num);
    }

}
