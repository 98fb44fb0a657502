/*
 * Unchecked exception for failed authentication or authorization; either constructor can be used.
 */
package com.alipay.openmeta.exception;

/**
 * Represents the authentication and authorization exceptions.
 */
public class UnauthorizedException extends RuntimeException {
    private static final long serialVersionUID = 6014697719532094474L;

    /**
     * With no argument the exception's message is null.
     */
    public UnauthorizedException() {

    }

    public UnauthorizedException(String message) {
        super(message);
    }
}
