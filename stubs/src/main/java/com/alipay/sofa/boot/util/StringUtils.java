/* Stand-in for the Spring Boot runtime's string helpers. */
package com.alipay.sofa.boot.util;

public class StringUtils {

    public static boolean hasText(String str) {
        return str != null && !str.trim().isEmpty();
    }
}
