/* Stand-in for the RPC core's request base: target method, arguments and their signatures. */
package com.alipay.sofa.rpc.core.request;

import java.io.Serializable;
import java.lang.reflect.Method;

public abstract class RequestBase implements Serializable {

    private static final long  serialVersionUID = 1L;

    private String             methodName;

    private Object[]           methodArgs;

    private String[]           methodArgSigs;

    private String             targetServiceUniqueName;

    private transient Method   method;

    private transient Object   invokeContext;

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public Method getMethod() {
        return method;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public Object getInvokeContext() {
        return invokeContext;
    }

    public void setInvokeContext(Object invokeContext) {
        this.invokeContext = invokeContext;
    }

    public boolean isNeedReliableCallback() {
        return false;
    }
}
