package com.alipay.openmeta.exception;

/**
 * Represents the compatibility exceptions.
 */
public class CompatibilityException extends Exception {
    /**
     * Only the default constructor exists, so getMessage() is always null.
     */
    private static final long serialVersionUID = 8112347577855578163L;
}
