/*
 * Parameters for an http binding. getBindingType fixes the protocol to http, and the fields add
 * http timeouts, connection-pool limits and the framework choice on top of the base flags.
 */
package com.alipay.sofa.service.api.client;

import com.alipay.sofa.service.api.BindingType;

/**
 * SOFA HTTP 服务绑定
 * 
 *
 */
public class HTTPBindingParameter extends CommonBindingParameter {
    /**
     * Every numeric setting is stored as a string exactly as given, with no parsing or range check
     * here; "5000" and "abc" are both kept as they are. Null means the setting was never given.
     */
    private String httpTimeout;
    private String httpConnectionTimeout;
    private String httpConnectionManagerTimeout;
    private String maxConnectionsPerHost;
    private String maxTotalConnections;
    /**
     * Defaults to "hessian" when setProtocol is never called; setProtocol(null) leaves it null.
     */
    private String protocol = "hessian";

    /**
     * Each instance reports http, whatever its other fields hold.
     */
    public BindingType getBindingType() {
        return BindingType.http;
    }

    public String getHttpTimeout() {
        return httpTimeout;
    }

    /**
     * http 调用超时时间
     */
    public void setHttpTimeout(String httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public String getHttpConnectionTimeout() {
        return httpConnectionTimeout;
    }

    /**
     * http 连接超时时间
     */
    public void setHttpConnectionTimeout(String httpConnectionTimeout) {
        this.httpConnectionTimeout = httpConnectionTimeout;
    }

    public String getHttpConnectionManagerTimeout() {
        return httpConnectionManagerTimeout;
    }

    /**
     * ConnectionManager连接超时时间
     */
    public void setHttpConnectionManagerTimeout(String httpConnectionManagerTimeout) {
        this.httpConnectionManagerTimeout = httpConnectionManagerTimeout;
    }

    public String getMaxConnectionsPerHost() {
        return maxConnectionsPerHost;
    }

    /**
     * http对每个服务端的连接数
     */
    public void setMaxConnectionsPerHost(String maxConnectionsPerHost) {
        this.maxConnectionsPerHost = maxConnectionsPerHost;
    }

    public String getMaxTotalConnections() {
        return maxTotalConnections;
    }

    /**
     * http最大连接数
     */
    public void setMaxTotalConnections(String maxTotalConnections) {
        this.maxTotalConnections = maxTotalConnections;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * 设置采用的http 框架，默认为hessian
     */
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

}
