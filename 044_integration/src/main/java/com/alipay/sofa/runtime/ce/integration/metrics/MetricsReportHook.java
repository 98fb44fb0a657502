package com.alipay.sofa.runtime.ce.integration.metrics;

/**
 * report metrics to monitor system
 *
 */
public interface MetricsReportHook {
    /**
     * report
     * @param appName
     */
    void reportMetrics(String appName);
}
