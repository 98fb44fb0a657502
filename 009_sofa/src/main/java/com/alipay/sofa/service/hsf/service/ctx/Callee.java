package com.alipay.sofa.service.hsf.service.ctx;

import java.io.Serializable;

/**
 * The called side of a call in the uniform context: the session id, the timeout and, on this
 * thread only, the details of the last invocation.
 */
public class Callee implements Serializable {

    private static final long             serialVersionUID = 1L;

    private String                        sid;
    private String                        timeout;
    private transient TransientInvokeInfo invokeInfo;

    public String getSid() {
        return sid;
    }

    public void setSid(String sid) {
        this.sid = sid;
    }

    public String getTimeout() {
        return timeout;
    }

    public void setTimeout(String timeout) {
        this.timeout = timeout;
    }

    public TransientInvokeInfo getInvokeInfo() {
        return invokeInfo;
    }

    public void setInvokeInfo(TransientInvokeInfo invokeInfo) {
        this.invokeInfo = invokeInfo;
    }
}
