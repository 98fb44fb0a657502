/*
 * Static checks for string and object arguments. isEmpty treats null and "" alike. Both require
 * methods either throw IllegalArgumentException naming the argument or return the value unchanged,
 * so a check can sit inline in an assignment.
 */
package com.alipay.sofa.sofamq.client.util;

/**
 * Argument checks of this client.
 */
public final class Arguments {

    private Arguments() {
    }

    public static boolean isEmpty(final String s) {
        return s == null || s.isEmpty();
    }

    public static String requireNotEmpty(final String value, final String name) {
        if (isEmpty(value)) {
            throw new IllegalArgumentException(name + " should not be empty");
        }
        return value;
    }

    public static <T> T requireNotNull(final T obj, final String name) {
        if (obj == null) {
            throw new IllegalArgumentException(name + " should not be null");
        }
        return obj;
    }
}
