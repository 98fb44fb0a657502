/* Stand-in for the remoting layer's server-side failure of a call. */
package com.alipay.remoting.rpc.exception;

import com.alipay.remoting.exception.RemotingException;

public class InvokeServerException extends RemotingException {

    private static final long serialVersionUID = 1L;

    public InvokeServerException(String message) {
        super(message);
    }

    public InvokeServerException(String message, Throwable cause) {
        super(message, cause);
    }
}
