/* Stand-in for the RPC core's configuration/runtime exception. */
package com.alipay.sofa.rpc.core.exception;

public class SofaRpcRuntimeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SofaRpcRuntimeException(String message) {
        super(message);
    }

    public SofaRpcRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }

    public SofaRpcRuntimeException(Throwable cause) {
        super(cause);
    }
}
