/*
 * Mutable client settings that JSRRSClientProvider reads when it builds the JAX-RS client, plus a
 * property map into which that provider writes the executor and HTTP client it creates.
 */
package com.alipay.sofa.rest.client;

import com.google.common.base.MoreObjects;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ClientConfig {

    /**
     * Passed to the builder on every build, so this 0 overrides the builder's own default of 3.
     */
    private int retryCount=0;

    private int connections=10;

    //millisecond
    private int socketTimeout=-1;

    //millisecond
    private int connectTimeout=-1;

    /**
     * Must be positive, since it sizes a fixed thread pool and Executors rejects zero or negative
     * sizes.
     */
    private int threadPoolSize=10;

    /**
     * Holds objects of any type; JSRRSClientProvider stores entries under "rest.client.executor"
     * and "rest.client.httpclient", and setProperty replaces any earlier value for the same key.
     */
    private Map<String,Object> properties=new HashMap<String, Object>();

    public ClientConfig(){}

    public <T> T getProperty(String key) {
        // Unchecked cast: a value of the wrong type fails with ClassCastException at the caller's
        // assignment, and a missing key yields null.
        return (T)properties.get(key);
    }

    public Map<String, Object> getProperties() {
        // A read-only view that still reflects later setProperty calls.
        return Collections.unmodifiableMap(properties);
    }

    public void setProperty(String key, Object value) {
        properties.put(key,value);
    }

    public int getConnections() {
        return connections;
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public int getThreadPoolSize() {
        return threadPoolSize;
    }

    public void setThreadPoolSize(int threadPoolSize) {
        this.threadPoolSize = threadPoolSize;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setConnections(int connections) {
        this.connections = connections;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("connections",connections)
                .add("connectTimeout",connectTimeout)
                .add("socketTimeout",socketTimeout)
                .add("threadPoolSize",threadPoolSize)
                .add("retries", retryCount)
                .toString();
    }
}
