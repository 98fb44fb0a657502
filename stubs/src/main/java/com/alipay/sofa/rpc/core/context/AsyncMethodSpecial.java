/* Stand-in for the RPC core's settings of a method called oneway, with a future or with a callback. */
package com.alipay.sofa.rpc.core.context;

public class AsyncMethodSpecial extends MethodSpecial {

    private static final long serialVersionUID = 1L;

    private transient Object  callbackHandler;

    public Object getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Object callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    public boolean isOneway() {
        return "ONEWAY".equalsIgnoreCase(getType());
    }

    public boolean isFuture() {
        return "FUTURE".equalsIgnoreCase(getType());
    }

    public boolean isCallback() {
        return "CALLBACK".equalsIgnoreCase(getType());
    }
}
