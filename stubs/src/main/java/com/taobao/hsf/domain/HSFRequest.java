/* Stand-in for the HSF request of the legacy TR protocol: the service, method, argument types and arguments of one call. */
package com.taobao.hsf.domain;

import java.io.Serializable;

public class HSFRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            targetServiceUniqueName;
    private String            methodName;
    private String[]          methodArgSigs;
    private transient Object[] methodArgs;
    private boolean           needReliableCallback;
    private transient String  localAddr;
    private byte[]            invokeContext;

    public String getTargetServiceUniqueName() {
        return targetServiceUniqueName;
    }

    public void setTargetServiceUniqueName(String targetServiceUniqueName) {
        this.targetServiceUniqueName = targetServiceUniqueName;
    }

    public String getMethodName() {
        return methodName;
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
    }

    public String[] getMethodArgSigs() {
        return methodArgSigs;
    }

    public void setMethodArgSigs(String[] methodArgSigs) {
        this.methodArgSigs = methodArgSigs;
    }

    public Object[] getMethodArgs() {
        return methodArgs;
    }

    public void setMethodArgs(Object[] methodArgs) {
        this.methodArgs = methodArgs;
    }

    public boolean isNeedReliableCallback() {
        return needReliableCallback;
    }

    public void setNeedReliableCallback(boolean needReliableCallback) {
        this.needReliableCallback = needReliableCallback;
    }

    /** The address of this side of the connection the request came over, once received. */
    public String getLocalAddr() {
        return localAddr;
    }

    public void setLocalAddr(String localAddr) {
        this.localAddr = localAddr;
    }

    /** the caller's serialized reliable-call context, sent along with a reliable call */
    public byte[] getInvokeContext() {
        return invokeContext;
    }

    public void setInvokeContext(byte[] invokeContext) {
        this.invokeContext = invokeContext;
    }
}
