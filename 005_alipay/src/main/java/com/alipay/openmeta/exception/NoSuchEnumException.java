package com.alipay.openmeta.exception;

/**
 * Represents when transform from an enum code to an enum type, but not such a matched code.
 */
public class NoSuchEnumException extends RuntimeException {

    /**
     * Unchecked; the message is the only detail carried, with no cause.
     */
    public NoSuchEnumException(String message) {
        super(message);
    }
}
