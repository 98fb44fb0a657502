/*
 * Holds one circuit breaker's tunable values in a mutable bean with chaining setters and equality
 * over all six fields. In the code here only MetricCollector reads it: key registers its clean job
 * and totalMetricWindow sizes its buckets.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.model;

import com.google.common.base.Objects;

public class CircuitBreakerConfig {
    /**
     * MetricCollector uses this as the map key for its scheduled job. Two configs with the same
     * key therefore share one job slot, and the later collector cancels the earlier one's job.
     */
    private String key;
    /**
     * Width in seconds of each RollingBucket built from this config, because buckets are keyed by
     * epoch second. It defaults to 0, which makes RollingBucket throw, so it must be set to a
     * positive value before a MetricCollector is built.
     */
    private int totalMetricWindow;
    private int requestVolumeThreshold;
    private int errorPercentThreshold;
    private int sleepWindow;
    private int providerTimeout;

    public String getKey() {
        return key;
    }

    public CircuitBreakerConfig setKey(String key) {
        this.key = key;
        return this;
    }

    public int getTotalMetricWindow() {
        return totalMetricWindow;
    }

    public CircuitBreakerConfig setTotalMetricWindow(int totalMetricWindow) {
        this.totalMetricWindow = totalMetricWindow;
        return this;
    }

    public int getRequestVolumeThreshold() {
        return requestVolumeThreshold;
    }

    public CircuitBreakerConfig setRequestVolumeThreshold(int requestVolumeThreshold) {
        this.requestVolumeThreshold = requestVolumeThreshold;
        return this;
    }

    public int getErrorPercentThreshold() {
        return errorPercentThreshold;
    }

    public CircuitBreakerConfig setErrorPercentThreshold(int errorPercentThreshold) {
        this.errorPercentThreshold = errorPercentThreshold;
        return this;
    }

    public int getSleepWindow() {
        return sleepWindow;
    }

    public CircuitBreakerConfig setSleepWindow(int sleepWindow) {
        this.sleepWindow = sleepWindow;
        return this;
    }

    public int getProviderTimeout() {
        return providerTimeout;
    }

    public CircuitBreakerConfig setProviderTimeout(int providerTimeout) {
        this.providerTimeout = providerTimeout;
        return this;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }
        CircuitBreakerConfig that = (CircuitBreakerConfig) object;
        // Configs that differ in any single field are unequal, and key is compared with the
        // null-safe Objects.equal. CircuitBreakerRule equality depends on this comparison.
        return totalMetricWindow == that.totalMetricWindow && requestVolumeThreshold == that.requestVolumeThreshold && errorPercentThreshold == that.errorPercentThreshold && sleepWindow == that.sleepWindow && providerTimeout == that.providerTimeout && Objects.equal(key, that.key);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal configs hash alike.
        return Objects.hashCode(key, totalMetricWindow, requestVolumeThreshold, errorPercentThreshold, sleepWindow, providerTimeout);
    }

    @Override
    public String toString() {
        return "CircuitBreakerConfig{" +
            "key='" + key + '\'' +
            ", totalMetricWindow=" + totalMetricWindow +
            ", requestVolumeThreshold=" + requestVolumeThreshold +
            ", errorPercentThreshold=" + errorPercentThreshold +
            ", sleepWindow=" + sleepWindow +
            ", providerTimeout=" + providerTimeout +
            '}';
    }
}
