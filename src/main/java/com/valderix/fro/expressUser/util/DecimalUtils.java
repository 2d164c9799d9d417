/*
 * Adds and parses decimal numbers given as text with BigDecimal, so sums keep exact digits instead
 * of picking up binary floating-point rounding. Parse failures are logged under the tag below
 * rather than thrown, and parseDecimal then falls back to zero.
 */
package com.valderix.fro.expressUser.util;

import com.valderix.fro.util.Logger;

import java.math.BigDecimal;

public class DecimalUtils {
    private static final String logTag = "DecimalUtils";

    private DecimalUtils() {
        throw new AssertionError("Static util class can not be instantiated");
    }

    public static String addToPlainString(String a, String b) {
        BigDecimal result = add(a, b);
        // When either addend can't be parsed, add returns null and the caller gets the four-letter
        // text "null" rather than an exception; for example "1.10" and "2.205" give "3.305".
        return result != null ? result.toPlainString() : "null";
    }

    public static BigDecimal parseDecimal(String str) {
        try {
            // A value that cannot be parsed is logged and counts as zero.
            return new BigDecimal(str);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.error(logTag, "Unable to parse the given value to number: " + str);
        }
        return BigDecimal.ZERO;
    }

    public static BigDecimal add(String addendA, String addendB) {
        try {
            BigDecimal decimalA = new BigDecimal(addendA);
            Logger.debug(logTag, "addendA: " + decimalA.toPlainString());
            BigDecimal decimalB = new BigDecimal(addendB);
            Logger.debug(logTag, "addendB: " + decimalB.toPlainString());
            return decimalA.add(decimalB);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            Logger.error(logTag, "Unable to parse given value:" + addendA + ", " + addendB);
        }
        return null;
    }
}
