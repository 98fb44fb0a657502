/* Stand-in for the remoting layer's call timeout. */
package com.alipay.remoting.rpc.exception;

import com.alipay.remoting.exception.RemotingException;

public class InvokeTimeoutException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public InvokeTimeoutException(String message) {
        super(message);
    }

    public InvokeTimeoutException(String message, Throwable cause) {
        super(message, cause);
    }
}
