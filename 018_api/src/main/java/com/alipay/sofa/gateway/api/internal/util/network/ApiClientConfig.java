/*
 * Holds pool settings for the HttpClient-based transport. HttpClientFactory sizes a pool from
 * maxConnTotal and maxConnPerRoute when it first sees a config object. Changing a setter after
 * that does not resize the pool already built.
 */
package com.alipay.sofa.gateway.api.internal.util.network;

/**
 * 连接池方式的HTTP客户端配置
 */
public class ApiClientConfig {

    private int connRequestTimeout = 3000;

    /**
     * Default limits are 200 connections overall and 50 to any single host.
     */
    private int maxConnTotal       = 200;

    private int maxConnPerRoute    = 50;

    public int getConnRequestTimeout() {
        return connRequestTimeout;
    }

    public void setConnRequestTimeout(int connRequestTimeout) {
        this.connRequestTimeout = connRequestTimeout;
    }

    public int getMaxConnTotal() {
        return maxConnTotal;
    }

    public void setMaxConnTotal(int maxConnTotal) {
        this.maxConnTotal = maxConnTotal;
    }

    public int getMaxConnPerRoute() {
        return maxConnPerRoute;
    }

    public void setMaxConnPerRoute(int maxConnPerRoute) {
        this.maxConnPerRoute = maxConnPerRoute;
    }
}
