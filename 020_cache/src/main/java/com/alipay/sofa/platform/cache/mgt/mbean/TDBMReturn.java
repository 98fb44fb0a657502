package com.alipay.sofa.platform.cache.mgt.mbean;

import java.io.Serializable;

/**
 * Result of a put: whether the server took it, and the length of the request sent.
 */
public class TDBMReturn implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean           succeed;
    private int               serializedLen;

    public boolean isSucceed() {
        return succeed;
    }

    public void setSucceed(boolean succeed) {
        this.succeed = succeed;
    }

    public int getSerializedLen() {
        return serializedLen;
    }

    public void setSerializedLen(int serializedLen) {
        this.serializedLen = serializedLen;
    }
}
