package com.alipay.openmeta.utils;

import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Map;

public final class Arguments {
    /**
     * Static helpers only; the private constructor blocks instantiation.
     */
    private Arguments() {

    }

    /**
     * Returns true if the string is either null or empty
     *
     * @param s the string to check
     * @return true if the string is either null or empty, false otherwise
     */
    public static boolean isEmpty(final String s) {
        // A bare null literal matches several isEmpty overloads and will not compile; pass a typed
        // reference.
        return s == null || s.isEmpty();
    }

    /**
     * Returns true if the string is neither null nor empty
     *
     * @param s the string to check
     * @return true if the string is neither null nor empty, false otherwise
     */
    public static boolean isNotEmpty(final String s) {
        return !isEmpty(s);
    }

    /**
     * Returns true if the array is either null or empty
     *
     * @param array the array to check
     * @param <T>   type of elements in the array
     * @return true if the array is either null or empty, false otherwise
     */
    public static <T> boolean isEmpty(final T[] array) {
        return array == null || array.length == 0;
    }

    /**
     * Returns true if the array is neither null nor empty
     *
     * @param array the array to check
     * @param <T>   type of elements in the array
     * @return true if the array is neither null nor empty, false otherwise
     */
    public static <T> boolean isNotEmpty(final T[] array) {
        return !isEmpty(array);
    }

    /**
     * Returns true if the Collection is either null or empty
     *
     * @param elements the collection to check
     * @param <T>      type of elements in the collection
     * @return true if the collection is either null or empty, false otherwise
     */
    public static <T extends Collection<?>> boolean isEmpty(final T elements) {
        return elements == null || elements.isEmpty();
    }

    /**
     * Returns true if the collection is neither null nor empty
     *
     * @param elements the collection to check
     * @param <T>      type of elements in the collection
     * @return true if the collection is neither null nor empty, false otherwise
     */
    public static <T extends Collection<?>> boolean isNotEmpty(final T elements) {
        return !isEmpty(elements);
    }

    /**
     * Returns true if the Map is either null or empty
     *
     * @param elements the map to check
     * @param <T>      type of elements in the map
     * @return true if the map is either null or empty, false otherwise
     */
    public static <T extends Map<?, ?>> boolean isEmpty(final T elements) {
        return elements == null || elements.isEmpty();
    }

    /**
     * Returns true if the map is neither null nor empty
     *
     * @param elements the map to check
     * @param <T>      type of elements in the map
     * @return true if the map is neither null nor empty, false otherwise
     */
    public static <T extends Map<?, ?>> boolean isNotEmpty(final T elements) {
        return !isEmpty(elements);
    }

    /**
     * Ensure the value is a positive integer, and return the original value
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the positive value
     * @throws IllegalArgumentException if the value is a non-positive integer
     */
    public static int requirePositive(final int value, final String name) {
        // Zero is rejected here but accepted by requireNotNegative.
        if (value <= 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer, but given %d",
                    name, value));
        }
        return value;
    }

    /**
     * Ensure the value is not a negative integer (zero or bigger)
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the not-negative value
     * @throws IllegalArgumentException if the value is a negative integer
     */
    public static int requireNotNegative(final int value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer or zero, but given %d", name, value));
        }
        return value;
    }

    /**
     * Ensure the value is a positive long, and return the original value
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the positive value
     * @throws IllegalArgumentException if the value is a non-positive long
     */
    public static long requirePositive(final long value, final String name) {
        if (value <= 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer, but given %d",
                    name, value));
        }
        return value;
    }

    /**
     * Ensure the value is not a negative long (zero or bigger)
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the not-negative value
     * @throws IllegalArgumentException if the value is a negative long
     */
    public static long requireNotNegative(final long value, final String name) {
        if (value < 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer or zero, but given %d", name, value));
        }
        return value;
    }

    /**
     * Ensure the value is a positive float value, and return the original value
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the positive value
     * @throws IllegalArgumentException if the value is a non-positive float value
     */
    public static float requirePositive(final float value, final String name) {
        // NaN compares false, so it passes; -0.0f satisfies <= 0 and is rejected.
        if (value <= 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer, but given %f",
                    name, value));
        }
        return value;
    }

    /**
     * Ensure the value is not a negative float value (zero or bigger)
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the not-negative value
     * @throws IllegalArgumentException if the value is a negative float value
     */
    public static float requireNotNegative(final float value, final String name) {
        // NaN and -0.0f both pass, since neither compares below zero.
        if (value < 0) {
            throw new IllegalArgumentException(String.format("%s must be a positive integer or zero, but given %f", name, value));
        }
        return value;
    }

    /**
     * Ensure the value is not an empty, and return the original value
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the original value
     * @throws IllegalArgumentException if the value is an empty
     */
    public static String requireNotEmpty(final String value, final String name) {
        // A null value throws NullPointerException from requireNotNull, not
        // IllegalArgumentException; the ByteBuffer and Collection forms behave the same.
        requireNotNull(value, name);
        // Only length zero fails, so whitespace-only strings pass, unlike isBlank.
        if (value.isEmpty()) {
            throw new IllegalArgumentException(String.format("%s can't be empty", name));
        }
        return value;
    }

    /**
     * True for null, empty, or all characters passing Character.isWhitespace. For example, " \t"
     * is blank and " a " is not. The non-breaking space U+00A0 is not whitespace there, so a
     * string of it is not blank.
     */
    public static boolean isBlank(final String src) {
        int len;
        if (src == null || (len = src.length()) == 0) {
            return true;
        }

        for (int i = 0; i < len; ++i) {
            if (!(Character.isWhitespace(src.charAt(i)))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ensure the value is not an empty, and return the original value
     *
     * @param value the value to check
     * @param name  the name of the argument
     * @return the original value
     * @throws IllegalArgumentException if the value is an empty
     */
    public static ByteBuffer requireNotEmpty(final ByteBuffer value, final String name) {
        requireNotNull(value, name);
        // Checks the bytes between position and limit, not capacity, so a fully read buffer counts
        // as empty. The position is left unchanged.
        if (!value.hasRemaining()) {
            throw new IllegalArgumentException(String.format("%s can't be empty", name));
        }
        return value;
    }

    /**
     * Ensure the collection is not an empty, and return the original value
     *
     * @param elements collection to be check <T>     type of elements in the collection
     * @param name     the name of the argument
     * @return the original value
     * @throws IllegalArgumentException if the value is an empty
     */
    public static <T extends Collection<?>> T requireNotEmpty(final T elements, final String name) {
        requireNotNull(elements, name);
        if (elements.isEmpty()) {
            throw new IllegalArgumentException(String.format("empty %s is not allowed", name));
        }
        return elements;
    }

    /**
     * Ensure the value is not a null, and return the original value
     *
     * @param obj  the object to check
     * @param name the name of the argument
     * @param <T>  type of the object
     * @return the original value
     * @throws NullPointerException if the value is null
     */
    public static <T> T requireNotNull(final T obj, final String name) {
        // Throws NullPointerException, so callers catching only IllegalArgumentException will not
        // see null failures.
        if (obj == null) {
            throw new NullPointerException(String.format("%s is null", name));
        }
        return obj;
    }

    /**
     * Cast the given object and return it
     *
     * @param src Given object
     * @param <T> Cast type
     * @return Return the typed value
     */
    @SuppressWarnings("unchecked")
    public static <T> T staticCast(Object src) {
        // Null fails here, but a wrong type does not. The unchecked cast is erased, so
        // ClassCastException surfaces where the caller uses the result.
        requireNotNull(src, "src");
        return (T) src;
    }
}
