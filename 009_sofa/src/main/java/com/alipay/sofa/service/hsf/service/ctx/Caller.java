package com.alipay.sofa.service.hsf.service.ctx;

import java.io.Serializable;

/**
 * The calling side of a call in the uniform context: its address, host, application and the
 * time of the request.
 */
public class Caller implements Serializable {

    private static final long serialVersionUID = 1L;

    private String            ip;
    private String            hostName;
    private String            appName;
    private String            requestTime;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getRequestTime() {
        return requestTime;
    }

    public void setRequestTime(String requestTime) {
        this.requestTime = requestTime;
    }
}
