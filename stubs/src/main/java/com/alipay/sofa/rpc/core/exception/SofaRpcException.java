/* Stand-in for the RPC core's call exception: an error type code and a message. */
package com.alipay.sofa.rpc.core.exception;

public class SofaRpcException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Starts at 0 in this stub; SOFA RPC starts it at its unknown error type.
     */
    protected int             errorType        = 0;

    public SofaRpcException() {
    }

    public SofaRpcException(String message) {
        super(message);
    }

    public SofaRpcException(String message, Throwable cause) {
        super(message, cause);
    }

    public SofaRpcException(int errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public SofaRpcException(int errorType, Throwable cause) {
        super(cause);
        this.errorType = errorType;
    }

    public SofaRpcException(int errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public int getErrorType() {
        return errorType;
    }
}
