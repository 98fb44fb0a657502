/*
 * Checked subtype of TDBMBaseException with no fields of its own; each of its three constructors
 * passes message and cause straight to the base class.
 */
package com.alipay.sofa.platform.cache.exception;

public class TDBMDataSendingException extends TDBMBaseException {
    private static final long serialVersionUID = 6390026198337637976L;

    public TDBMDataSendingException(String message) {
        super(message);
    }

    public TDBMDataSendingException(String message, Throwable cause) {
        super(message, cause);
    }

    public TDBMDataSendingException(Throwable cause) {
        super(cause);
    }
}
