/* Stand-in for the RPC core's timeout exception. */
package com.alipay.sofa.rpc.core.exception;

public class SofaTimeOutException extends SofaRpcException {

    private static final long serialVersionUID = 1L;

    /**
     * errorType stays 0 here; SOFA RPC sets its client-timeout type.
     */
    public SofaTimeOutException(String message) {
        super(message);
    }

    public SofaTimeOutException(String message, Throwable cause) {
        super(message, cause);
    }

    public SofaTimeOutException(Throwable cause) {
        super(cause == null ? null : cause.getMessage(), cause);
    }
}
