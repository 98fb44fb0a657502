package com.alipay.openmeta.exception;

/**
 * Represents exceptions throws when serialize schema to byte array.
 */
public class SchemaSerializationException extends RuntimeException {
    private static final long serialVersionUID = -5805552074394072913L;

    /**
     * Wraps the cause; getMessage() then returns the cause's toString().
     */
    public SchemaSerializationException(Exception exp) {
        super(exp);
    }
}
