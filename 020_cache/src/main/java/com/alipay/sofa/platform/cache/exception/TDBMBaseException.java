/*
 * Checked exception that the convert, receiving and sending exceptions in this package extend, so
 * one catch covers all three; each constructor forwards message and cause unchanged to Exception.
 */
package com.alipay.sofa.platform.cache.exception;

public class TDBMBaseException extends Exception {
    private static final long serialVersionUID = -2124549118468718792L;

    public TDBMBaseException() {
        super();
    }

    public TDBMBaseException(String message) {
        super(message);
    }

    public TDBMBaseException(String message, Throwable cause) {
        super(message, cause);
    }

    public TDBMBaseException(Throwable cause) {
        super(cause);
    }
}
