/*
 * Pairs an IdentifyStatusEnum status with an app name. Both start as null, setters return this for
 * chaining, and nothing here keeps appName consistent with the status.
 */
package com.alipay.sofa.rpc.model.provider;

public class IdentifyResult {
    private IdentifyStatusEnum status;
    private String             appName;

    public IdentifyStatusEnum getStatus() {
        return status;
    }

    public IdentifyResult setStatus(IdentifyStatusEnum status) {
        this.status = status;
        return this;
    }

    public String getAppName() {
        return appName;
    }

    public IdentifyResult setAppName(String appName) {
        this.appName = appName;
        return this;
    }
}
