/*
 * Deprecated exception in this package that only passes its message to SofaRpcException.
 */
package com.alipay.sofa.rpc.core.exception;

@Deprecated
public class GenericException extends SofaRpcException {

    public GenericException(String msg) {
        super(msg);
    }

}
