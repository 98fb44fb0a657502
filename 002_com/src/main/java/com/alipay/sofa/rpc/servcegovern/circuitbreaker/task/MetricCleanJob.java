/*
 * Runs as a task that tells one MetricCollector to drop its expired data. The interface key it was
 * built with tags its debug and error log lines.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 移除过期数据
 */
public class MetricCleanJob implements Runnable {

    /**
     * slf4j Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory
        .getLogger(MetricCleanJob.class);

    /**
     * 接口唯一标识
     */
    private final String        key;
    /**
     * metric收集器
     */
    private final MetricCollector metricCollector;

    /**
     * 构造函数
     * @param key           接口唯一标识
     * @param metricCollector metric收集器
     */
    public MetricCleanJob(String key, MetricCollector metricCollector) {
        this.key = key;
        this.metricCollector = metricCollector;
    }

    /**
     * Run metric clean task.
     */
    @Override
    public void run() {
        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[circuit-breaker][{}] circuit-breaker-metric-clean-task is starting",
                    key);
            }
            // The removal logic lives in the collector, which decides what counts as expired; this
            // task only triggers it.
            metricCollector.removeOld();
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("[circuit-breaker][{}] circuit-breaker-metric-clean-task is done",
                    key);
            }
        } catch (Exception e) {
            // A failure is logged and not rethrown, so run always returns normally.
            LOGGER.error("[circuit-breaker][" + key + "] circuit-breaker-metric-clean-task error: ", e);
        }
    }
}
