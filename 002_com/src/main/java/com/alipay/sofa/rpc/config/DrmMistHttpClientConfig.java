/*
 * Holds HTTP client pool and timeout settings as volatile ints with defaults. Setters store any
 * value as given, log it through DrmConfigChangeLogUtils and return this. The range checks happen
 * only in the getters, so a caller reading through a getter never sees a value of zero or less.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;

/**
 * mist http client config
 *
 */
@DResource(id = "com.alipay.sofa.rpc.auth.identity.http.config")
public class DrmMistHttpClientConfig {

    @DAttribute
    private volatile int  maxTotal                = 50;

    @DAttribute
    private volatile int  maxPerRoute             = 50;

    @DAttribute
    private volatile int  connectTimeout          = 100;

    @DAttribute
    private volatile int  connectionRequestTimeout       = 100;

    @DAttribute
    private volatile int  socketTimeout           = 300;

    public int getMaxTotal() {
        // Only 1 to 499 is accepted; 0, -1 and 500 all give 50.
        if (maxTotal <= 0 || maxTotal >= 500) {
            return 50;
        }
        return maxTotal;
    }

    public DrmMistHttpClientConfig setMaxTotal(int maxTotal) {
        this.maxTotal = maxTotal;
        DrmConfigChangeLogUtils.logChangedEvent("maxTotal", maxTotal);
        return this;
    }

    public int getMaxPerRoute() {
        // Uses the same 1 to 499 window as getMaxTotal, so a stored 600 reads back as 50.
        if (maxPerRoute <= 0 || maxPerRoute >= 500) {
            return 50;
        }
        return maxPerRoute;
    }

    public DrmMistHttpClientConfig setMaxPerRoute(int maxPerRoute) {
        this.maxPerRoute = maxPerRoute;
        DrmConfigChangeLogUtils.logChangedEvent("maxPerRoute", maxPerRoute);
        return this;
    }

    public int getConnectTimeout() {
        // Timeouts have only a lower bound: any positive value, however large, is returned as is,
        // while 0 or less gives 100.
        if (connectTimeout <= 0) {
            return 100;
        }
        return connectTimeout;
    }

    public DrmMistHttpClientConfig setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        DrmConfigChangeLogUtils.logChangedEvent("connectTimeout", connectTimeout);
        return this;
    }

    public int getConnectionRequestTimeout() {
        // Zero or less gives 100, matching the connect timeout default.
        if (connectionRequestTimeout <= 0) {
            return 100;
        }
        return connectionRequestTimeout;
    }

    public DrmMistHttpClientConfig setConnectionRequestTimeout(int connectionRequestTimeout) {
        this.connectionRequestTimeout = connectionRequestTimeout;
        DrmConfigChangeLogUtils.logChangedEvent("connectionRequestTimeout", connectionRequestTimeout);
        return this;
    }

    public int getSocketTimeout() {
        // Zero or less gives 300.
        if (socketTimeout <= 0) {
            return 300;
        }
        return socketTimeout;
    }

    public DrmMistHttpClientConfig setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
        DrmConfigChangeLogUtils.logChangedEvent("socketTimeout", socketTimeout);
        return this;
    }

}
