package com.alipay.sofa.rpc.api.binding.tr;

import com.alipay.sofa.rpc.api.binding.BindingMethodInfo;

/**
 * Settings of one method of a TR binding: invoke type (sync, oneway, future, callback),
 * timeout and retries.
 */
public class TrBindingMethodInfo extends BindingMethodInfo {

    private String type;
    private long   timeout = -1;
    private int    retries;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public long getTimeout() {
        return timeout;
    }

    public void setTimeout(long timeout) {
        this.timeout = timeout;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }
}
