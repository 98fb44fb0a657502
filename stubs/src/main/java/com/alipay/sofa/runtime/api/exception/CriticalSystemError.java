/* Stand-in for the runtime core's fatal error: raised when the container cannot go on. */
package com.alipay.sofa.runtime.api.exception;

public class CriticalSystemError extends Error {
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
