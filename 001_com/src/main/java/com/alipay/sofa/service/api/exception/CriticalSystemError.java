/*
 * Defines an error type that only extends the runtime API's CriticalSystemError, passing every
 * constructor argument straight to the parent.
 */
package com.alipay.sofa.service.api.exception;

public class CriticalSystemError extends com.alipay.sofa.runtime.api.exception.CriticalSystemError {
    public CriticalSystemError() {
    }

    public CriticalSystemError(String message) {
        super(message);
    }

    public CriticalSystemError(String message, Throwable cause) {
        super(message, cause);
    }

    public CriticalSystemError(Throwable cause) {
        super(cause);
    }
}
