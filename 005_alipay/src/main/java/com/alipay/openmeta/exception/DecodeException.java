package com.alipay.openmeta.exception;

/**
 * Thrown when decoding bytes into a value with a schema fails.
 */
public class DecodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public DecodeException(Throwable cause) {
        super(cause);
    }

    public DecodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
