/*
 * Argument checks that throw IllegalArgumentException with a message when a condition fails and do
 * nothing otherwise.
 */
package com.alipay.sofa.rest.common.utils;

/**
 * 参数断言，失败时抛出 IllegalArgumentException
 */
public class Assert {

    public static void notNull(Object object) {
        // Delegates with a generic message for callers that give none.
        notNull(object, "[Assertion failed] - this argument is required; it must not be null");
    }

    public static void notNull(Object object, String message) {
        if (object == null) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isTrue(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void isAssignable(Class<?> superType, Class<?> subType) {
        notNull(superType, "Type to check against must not be null");
        // A null subType fails the check instead of raising NullPointerException, and the message
        // then prints "null" for it.
        if (subType == null || !superType.isAssignableFrom(subType)) {
            throw new IllegalArgumentException(subType + " is not assignable to " + superType);
        }
    }

    public static void isInstanceOf(Class<?> type, Object obj) {
        notNull(type, "Type to check against must not be null");
        // isInstance is false for null, so a null object always fails and appears as "null" in the
        // message.
        if (!type.isInstance(obj)) {
            throw new IllegalArgumentException("Object of class ["
                                               + (obj != null ? obj.getClass().getName()
                                                   : "null") + "] must be an instance of "
                                               + type);
        }
    }
}
