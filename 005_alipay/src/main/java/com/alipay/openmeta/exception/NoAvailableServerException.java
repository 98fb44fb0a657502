package com.alipay.openmeta.exception;

/**
 * Represents that no available server when schema-registry client send request to server(s).
 */
public class NoAvailableServerException extends RuntimeException {
    private static final long serialVersionUID = -5463326666680053539L;

    /**
     * Unchecked, so callers are not forced to catch or declare it.
     */
    public NoAvailableServerException(String message) {
        super(message);
    }
}
