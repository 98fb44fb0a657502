package com.alipay.openmeta.common;

import com.alipay.openmeta.exception.NoSuchEnumException;

/**
 * Strategies used to check a new schema against the registered schemas of a subject.
 */
public enum CompatibilityStrategy {

    /**
     * every new schema passes the compatibility check
     */
    ALWAYS_COMPATIBLE(0),

    /**
     * the new schema fails the check whenever a previous schema exists
     */
    ALWAYS_INCOMPATIBLE(1),

    /**
     * newly schema can read data produced by the previous schema
     */
    BACKWARD(2),

    /**
     * newly schema can read data produced by all registered schema(previous)
     */
    BACKWARD_TRANSITIVE(3),

    /**
     * previous schema can read data produced by the newly schema
     */
    FORWARD(4),

    /**
     * all registered schema(previous) can read data produced by the newly schema
     */
    FORWARD_TRANSITIVE(5),

    /**
     * the newly schema and the previous are backward and forward compatible
     */
    FULL(6),

    /**
     * all registered schema(previous) is compatible
     */
    FULL_TRANSITIVE(7),
    /**
     * The semicolon ends the constant list. New constants go above it with an unused code and need
     * a matching case in valueOf(int).
     */
    ;

    /**
     * This is the int form that valueOf(int) reads back, so each code must stay unique.
     */
    private int code;

    CompatibilityStrategy(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Overloads Enum.valueOf(String). Unknown codes throw NoSuchEnumException rather than falling
     * back to a default.
     */
    public static CompatibilityStrategy valueOf(int value) {
        switch (value) {
            case 0: return ALWAYS_COMPATIBLE;
            case 1: return ALWAYS_INCOMPATIBLE;
            case 2: return BACKWARD;
            case 3: return BACKWARD_TRANSITIVE;
            case 4: return FORWARD;
            case 5: return FORWARD_TRANSITIVE;
            case 6: return FULL;
            case 7: return FULL_TRANSITIVE;
            default: {
                String msg = String.format("no such schema compatibility strategy, value=[%s]",
                        value);
                throw new NoSuchEnumException(msg);
            }
        }
    }
}
