package com.alipay.openmeta.exception;

/**
 * Thrown when encoding a value into bytes with a schema fails.
 */
public class EncodeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EncodeException(Throwable cause) {
        super(cause);
    }

    public EncodeException(String message, Throwable cause) {
        super(message, cause);
    }
}
