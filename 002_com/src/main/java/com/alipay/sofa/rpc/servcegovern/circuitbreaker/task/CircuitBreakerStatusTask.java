/*
 * Runs as a scheduled task that moves a circuit breaker's state from OPEN to HALFOPEN, so the
 * breaker may try calls again. The status is the same AtomicReference the caller passed in, so
 * every holder of that reference sees the change. The trace id and metric key only label the log
 * lines.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerStatusEnum;

import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 熔断状态位定时重置为half-open任务
 */
public class CircuitBreakerStatusTask implements Runnable {

    /**
     * slf4j Logger for this class
     */
    private static final Logger                   LOGGER = LoggerFactory
                                                             .getLogger(CircuitBreakerStatusTask.class);

    /**
     * 接口唯一标识
     */
    private final String                          metricKey;
    /**
     * traceId
     */
    private final String                          traceId;
    /**
     * 接口熔断状态位
     */
    private final AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus;

    /**
     * 构造函数
     * @param metricKey           接口唯一标识
     * @param traceId                traceId
     * @param circuitBreakerStatus 接口熔断状态位
     */
    public CircuitBreakerStatusTask(String metricKey, String traceId,
                                 AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus) {
        this.metricKey = metricKey;
        this.traceId = traceId;
        this.circuitBreakerStatus = circuitBreakerStatus;
    }

    /**
     * Run circuit breaker status task.
     */
    @Override
    public void run() {
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][{}][{}] circuit-breaker-status-task is starting",
                    traceId, metricKey);
            }
            // A null status reference makes the task do nothing apart from writing its start and
            // done log lines.
            if (circuitBreakerStatus != null) {
                // compareAndSet changes the state only if it is still OPEN. If it is already
                // HALFOPEN or any other value, result is false and the state is left alone, so a
                // late or repeated run cannot overwrite a newer state.
                boolean result = circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.HALFOPEN);
                if (LOGGER.isInfoEnabled()) {
                    LOGGER
                        .info(
                            "[circuit-breaker][{}][{}] circuit-breaker-status-task change status from open to half-open {}",
                            traceId, metricKey, result);
                }
            }
            if (LOGGER.isInfoEnabled()) {
                LOGGER
                    .info(
                        "[circuit-breaker][{}][{}] circuit-breaker-status-task is done",
                        traceId, metricKey);
            }
        } catch (Exception e) {
            // Exceptions are logged and swallowed, so run never throws to its executor.
            LOGGER.error("[circuit-breaker][" + traceId + "][" + metricKey
                         + "] circuit-breaker-status-task error: ", e);
        }
    }
}
