/*
 * Runs as a task that settles an asynchronous call as timed out in the circuit breaker. It passes
 * its stored trace id, metric key and context to the shared CircuitBreakerCommand singleton with
 * the TIMEOUT metric, and logs start and end at info level. The three fields are fixed at
 * construction, so each task instance is bound to one call.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.task;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerCommand;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.CircuitBreakerContext;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 接口异步调用超时任务
 */
public class CircuitBreakerServerTimeoutTask implements Runnable {

    /**
     * slf4j Logger for this class
     */
    private static final Logger LOGGER = LoggerFactory
        .getLogger(CircuitBreakerServerTimeoutTask.class);

    /**
     * 接口唯一标识
     */
    private final String        metricKey;
    /**
     * traceId
     */
    private final String        traceId;
    /**
     * 执行时需要的入参
     */
    private final CircuitBreakerContext circuitBreakerContext;

    /**
     * 构造函数
     * @param metricKey           接口唯一标识
     * @param traceId                traceId
     * @param circuitBreakerContext 执行入参
     */
    public CircuitBreakerServerTimeoutTask(String metricKey, String traceId,
                                        CircuitBreakerContext circuitBreakerContext) {
        this.metricKey = metricKey;
        this.traceId = traceId;
        this.circuitBreakerContext = circuitBreakerContext;
    }

    /**
     * Run circuit breaker server timeout task.
     */
    @Override
    public void run() {
        try {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][{}][{}] circuit-breaker-server-timeout-task is starting",
                    traceId, metricKey);
            }
            // Ends the command recorded under this trace id and metric key as TIMEOUT, so the
            // breaker counts the call among its timeouts. The context passed is the one captured
            // when the task was built.
            CircuitBreakerCommand.getInstance().endCommand(traceId, metricKey,
                MetricEnum.TIMEOUT, circuitBreakerContext);
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("[circuit-breaker][{}][{}] circuit-breaker-server-timeout-task is done",
                    traceId, metricKey);
            }
        } catch (Exception e) {
            // Any exception is logged with the trace id and metric key and is not rethrown, so a
            // failure never leaves run and reaches the thread that executes the task.
            LOGGER.error("[circuit-breaker][" + traceId + "][" + metricKey
                         + "] circuit-breaker-server-timeout-task error: ", e);
        }
    }
}
