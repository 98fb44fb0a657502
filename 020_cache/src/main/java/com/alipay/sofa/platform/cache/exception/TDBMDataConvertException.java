/*
 * Checked subtype of TDBMBaseException with no state of its own; its three constructors forward
 * message and cause unchanged, and it has no no-argument form.
 */
package com.alipay.sofa.platform.cache.exception;

public class TDBMDataConvertException extends TDBMBaseException {
    private static final long serialVersionUID = 6390026198337637976L;

    public TDBMDataConvertException(String message) {
        super(message);
    }

    public TDBMDataConvertException(String message, Throwable cause) {
        super(message, cause);
    }

    public TDBMDataConvertException(Throwable cause) {
        super(cause);
    }
}
