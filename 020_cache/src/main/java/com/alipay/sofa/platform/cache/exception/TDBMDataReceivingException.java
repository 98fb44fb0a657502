/*
 * Checked subtype of TDBMBaseException that ConfigServer throws when a received group-name length
 * is out of range; its constructors forward message and cause unchanged.
 */
package com.alipay.sofa.platform.cache.exception;

public class TDBMDataReceivingException extends TDBMBaseException {
    private static final long serialVersionUID = 6390026198337637976L;

    public TDBMDataReceivingException(String message) {
        super(message);
    }

    public TDBMDataReceivingException(String message, Throwable cause) {
        super(message, cause);
    }

    public TDBMDataReceivingException(Throwable cause) {
        super(cause);
    }
}
