package com.alipay.sofa.sofamq.client.exception;

/**
 * Thrown when the client's settings do not allow an operation, such as a write with no schema registered.
 */
public class ConfigurationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ConfigurationException(String message) {
        super(message);
    }

    public ConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }
}
