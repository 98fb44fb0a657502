/* Stand-in for the registry client's number helpers. */
package com.alipay.sofa.registry.client.util;

public class NumberUtils {

    /** an optionally signed integer */
    public static boolean isNumber(String value) {
        return value != null && value.trim().matches("[-+]?\\d+");
    }

    public static int stringToInt(String value) {
        return Integer.parseInt(value.trim());
    }
}
