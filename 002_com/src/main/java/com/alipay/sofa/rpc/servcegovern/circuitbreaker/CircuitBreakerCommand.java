/*
 * Keeps one circuit breaker per metric key and decides, request by request, whether a call may go
 * through. resetCircuitBreakerCommand rebuilds the key-to-context map from rule maps. The filter
 * calls startCommand before invoking and endCommand afterwards with the outcome. startCommand
 * reads the context's atomic status and its MetricCollector counts, opening the circuit when the
 * error-plus-timeout share is too high, and reportStart schedules a per-trace timeout task
 * recorded in startedCommand. endCommand removes and cancels that task, reports the outcome, and
 * settles a half-open probe: success closes the circuit, while failure schedules another status
 * task after the sleep window.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricCollector;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics.MetricEnum;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerConfig;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerRule;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.CircuitBreakerServerTimeoutTask;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.CircuitBreakerStatusTask;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;
import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CircuitBreakerCommand {
    private static final Logger LOGGER              = LoggerFactory
                                                        .getLogger(CircuitBreakerCommand.class);

    /**
     * Lazily created singleton; volatile so that the double-checked locking in getInstance
     * publishes a fully built instance.
     */
    private static volatile CircuitBreakerCommand     INSTANCE;

    /**
     * get instance of circuit-breaker-command
     */
    public static CircuitBreakerCommand getInstance() {
        // The unlocked read skips the monitor once the instance exists, and the second check
        // inside the lock stops two threads that both saw null from each building one.
        if (INSTANCE == null) {
            synchronized (CircuitBreakerCommand.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CircuitBreakerCommand();
                }
            }
        }
        return INSTANCE;
    }

    private CircuitBreakerCommand() {}

    private final ConcurrentHashMap<String, CircuitBreakerContext>   circuitBreakerContextHolder          = new ConcurrentHashMap<>();

    /** timeout task cache, remove when request end */
    private final ConcurrentHashMap<String, ScheduledFuture>                startedCommand              = new ConcurrentHashMap<>();

    /**
     * Runs only the CircuitBreakerStatusTask instances scheduled after the sleep window, when a
     * circuit opens or a half-open probe fails.
     */
    private final SofaScheduledExecutorService  CIRCUIT_BREAKER_STATUS_EXECUTOR      = new SofaScheduledExecutorService(
                                                                                         2, 100000,
                                                                                         "SOFA-RPC-CIRCUIT-BREAKER-STATUS-CHANGE");

    /**
     * Runs only the per-request CircuitBreakerServerTimeoutTask instances; endCommand cancels each
     * one, or reportStart cancels it when the trace id is already tracked.
     */
    private final SofaScheduledExecutorService  CIRCUIT_BREAKER_TIMEOUT_EXECUTOR     = new SofaScheduledExecutorService(
                                                                                         2, 100000,
                                                                                         "SOFA-RPC-CIRCUIT-BREAKER-TIMEOUT");

    /**
     * Contexts are replaced, never updated in place, so a changed rule starts over with status
     * CLOSE and a fresh MetricCollector. Keys whose rule compares equal keep their context, status
     * and counts. Each rule's config key is set to its map key before the collector is built from
     * that config.
     */
    public void resetCircuitBreakerCommand(
                                           ConcurrentHashMap<String, CircuitBreakerRule> oldCircuitBreakerRuleMap,
                                           ConcurrentHashMap<String, CircuitBreakerRule> newCircuitBreakerRuleMap) {
        // A null or empty new map turns every circuit off: all metrics are reset and the context
        // map is emptied.
        if (isMapEmpty(newCircuitBreakerRuleMap)) { // new map is empty
            MetricCollector.resetAllMetrics();
            circuitBreakerContextHolder.clear();
        } else if (isMapEmpty(oldCircuitBreakerRuleMap)) { // old map is empty, to reset all
            MetricCollector.resetAllMetrics();
            for (Entry<String, CircuitBreakerRule> entry : newCircuitBreakerRuleMap.entrySet()) {
                CircuitBreakerConfig config = entry.getValue().getConfig();
                config.setKey(entry.getKey());
                CircuitBreakerContext circuitBreakerContext = new CircuitBreakerContext(
                    entry.getValue(), new MetricCollector(config));
                circuitBreakerContextHolder.put(entry.getKey(), circuitBreakerContext);
            }
        } else { // diff(old, new)
            // Maps.difference compares rules with equals. For example, old {A, B} and new {B', C}
            // give delete A, rebuild B from B', and add C; an entry equal on both sides is left
            // alone.
            MapDifference<String, CircuitBreakerRule> difference = Maps.difference(
                oldCircuitBreakerRuleMap, newCircuitBreakerRuleMap);
            // delete
            Map<String, CircuitBreakerRule> deleteMap = difference.entriesOnlyOnLeft();
            if (!isMapEmpty(deleteMap)) {
                for (Entry<String, CircuitBreakerRule> entry : deleteMap.entrySet()) {
                    // Both the key's metric and its context go, so a rule re-added later under the
                    // same key builds a new context.
                    MetricCollector.resetMetric(entry.getKey());
                    circuitBreakerContextHolder.remove(entry.getKey());
                }
            }
            // modify
            Map<String, ValueDifference<CircuitBreakerRule>> differenceMap = difference
                .entriesDiffering();
            if (!isMapEmpty(differenceMap)) {
                for (Entry<String, ValueDifference<CircuitBreakerRule>> entry : differenceMap
                    .entrySet()) {
                    // rightValue is the rule from the new map.
                    CircuitBreakerConfig config = entry.getValue().rightValue().getConfig();
                    config.setKey(entry.getKey());
                    circuitBreakerContextHolder.put(entry.getKey(), new CircuitBreakerContext(
                        entry.getValue().rightValue(), new MetricCollector(config)));
                }
            }
            // add
            Map<String, CircuitBreakerRule> addMap = difference.entriesOnlyOnRight();
            if (!isMapEmpty(addMap)) {
                for (Entry<String, CircuitBreakerRule> entry : addMap.entrySet()) {
                    CircuitBreakerConfig config = entry.getValue().getConfig();
                    config.setKey(entry.getKey());
                    circuitBreakerContextHolder.put(entry.getKey(), new CircuitBreakerContext(
                        entry.getValue(), new MetricCollector(config)));
                }
            }
        }
    }

    /**
     * ConcurrentHashMap.get rejects a null key, so null is returned directly; a null result tells
     * the filter that no rule applies.
     */
    public CircuitBreakerContext getCircuitBreakerContext(String metricKey) {
        if (metricKey == null) {
            return null;
        }
        return circuitBreakerContextHolder.get(metricKey);
    }

    /**
     * start command
     * @param traceId
     * @param metricKey
     *
     * @return OPEN if the request is rejected, otherwise null
     */
    public CircuitBreakerStatusEnum startCommand(String traceId, String metricKey,
                                                 CircuitBreakerContext circuitBreakerContext) {
        // The status reference is shared with status tasks and concurrent requests, so every
        // transition below is a compareAndSet, and each branch acts on the value it saw or
        // swapped.
        AtomicReference<CircuitBreakerStatusEnum> circuitBreakerStatus = circuitBreakerContext.getCircuitBreakerStatus();
        // if circuit-breaker-status is open, reject request
        if (CircuitBreakerStatusEnum.OPEN == circuitBreakerStatus.get()) {
            // if circuit-breaker-status is open, reject request
            String errorMsg = "[circuit-breaker][" + traceId + "][" + metricKey
                              + "] request reject because circuit-breaker-status is open";
            logMsg(circuitBreakerContext.getReject(), errorMsg);
            return CircuitBreakerStatusEnum.OPEN;
        } else {
            // set half-open target command to this metric when started it able to get count, and set first finished request to control circuit-breaker-status
            if (circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.HALFOPEN,
                CircuitBreakerStatusEnum.OPEN)) {
                // Winning the HALFOPEN-to-OPEN swap makes this request the single probe. While it
                // runs the status reads OPEN, so concurrent requests are rejected at the first
                // check.
                boolean requestAllow = reportStart(circuitBreakerContext, metricKey, traceId);
                // Only a tracked probe claims the probe slot, so endCommand can match its trace
                // id; compareAndSet from null keeps any earlier claim.
                if (requestAllow) {
                    // set halfOpenStatusPassedCommand, for first request finished to control status
                    circuitBreakerContext.getHalfOpenStatusPassedCommand().compareAndSet(null,
                        traceId);
                    LOGGER.warn("[circuit-breaker][" + traceId + "][" + metricKey
                                + "] request allow because circuit-breaker-status is half-open");
                    return null;
                } else {
                    // if circuit exception , should change circuit-breaker-status to half-open
                    circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN,
                        CircuitBreakerStatusEnum.HALFOPEN);
                    // The swap back to HALFOPEN above lets a later request become the probe; this
                    // one still goes ahead untracked.
                    return null;
                }
            } else {
                // circuit-breaker-status is close, should check circuit-breaker-metric
                CircuitBreakerRule circuitBreakerRule = circuitBreakerContext
                    .getCircuitBreakerRule();
                // Reached whenever the HALFOPEN swap fails, normally because the status is CLOSE.
                CircuitBreakerConfig circuitBreakerConfig = circuitBreakerRule.getConfig();
                MetricCollector metricCollector = circuitBreakerContext.getMetricCollector();
                long totalNum = metricCollector.getTotalRequests().sum();
                // Counts are judged only once the total exceeds requestVolumeThreshold, and below
                // that every request passes; totalNum > 0 also guards the division below.
                if (totalNum > 0 && totalNum > circuitBreakerConfig.getRequestVolumeThreshold()) {
                    long errorsNum = metricCollector.getErrors().sum();
                    long timeoutsNum = metricCollector.getTimeouts().sum();
                    // This is a truncated integer percentage. With requestVolumeThreshold 20 and
                    // errorPercentThreshold 30, 30 requests with 7 errors and 2 timeouts give 900
                    // / 30 = 30 and pass, while 10 failures give 1000 / 30 = 33 and open the
                    // circuit.
                    long errorPre = (errorsNum + timeoutsNum) * 100 / totalNum;
                    if (errorPre <= circuitBreakerConfig.getErrorPercentThreshold()) {
                        // The result of reportStart is ignored here; the request passes even if
                        // tracking failed.
                        reportStart(circuitBreakerContext, metricKey, traceId);
                        return null;
                    } else {
                        // Only the thread that moves CLOSE to OPEN schedules the status task, so
                        // each trip schedules one task. Threads that lose the swap still reject
                        // below.
                        if (circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.CLOSE,
                            CircuitBreakerStatusEnum.OPEN)) {
                            try {
                                // submit task to change status from openCircuit  to Half-open
                                CIRCUIT_BREAKER_STATUS_EXECUTOR.schedule(new CircuitBreakerStatusTask(
                                    metricKey, traceId, circuitBreakerStatus),
                                    circuitBreakerConfig.getSleepWindow());
                                LOGGER
                                    .warn("[circuit-breaker]["
                                          + traceId
                                          + "]["
                                          + metricKey
                                          + "] circuit-breaker-status-task submitted and will run after "
                                          + circuitBreakerConfig.getSleepWindow()
                                          + "ms, to change status to half-open");
                            } catch (Exception e) {
                                // If scheduling fails, no status task is pending to move the
                                // circuit out of OPEN, so the status is put back to CLOSE.
                                circuitBreakerStatus.compareAndSet(CircuitBreakerStatusEnum.OPEN,
                                    CircuitBreakerStatusEnum.CLOSE);
                                LOGGER
                                    .error(
                                        "[circuit-breaker]["
                                                + traceId
                                                + "]["
                                                + metricKey
                                                + "] circuit-breaker-status should change to open, but circuit-breaker-status-task submit error, so change to close fallback",
                                        e);
                            }
                        }
                        // This request is rejected even when another thread opened the circuit
                        // first.
                        String errorMsg = "[circuit-breaker][" + traceId + "][" + metricKey
                                          + "] request rejected because circuit-breaker-metric beyond threshold, "
                                          + totalNum
                                          + " > "
                                          + circuitBreakerConfig.getRequestVolumeThreshold()
                                          + " and " + errorPre + "%>"
                                          + circuitBreakerConfig.getErrorPercentThreshold() + "%";
                        logMsg(circuitBreakerContext.getReject(), errorMsg);
                        return CircuitBreakerStatusEnum.OPEN;
                    }
                } else {
                    // Below the volume threshold the request passes, and the result of reportStart
                    // is ignored.
                    reportStart(circuitBreakerContext, metricKey, traceId);
                    return null;
                }
            }
        }
    }

    /**
     * end
     * @param traceId
     * @param metricKey
     * @param metricEnum
     * @param circuitBreakerContext
     */
    public void endCommand(String traceId, String metricKey, MetricEnum metricEnum,
                           CircuitBreakerContext circuitBreakerContext) {
        // Removal is atomic, so the rest runs at most once per tracked start. A trace that
        // reportStart never recorded, such as a rejected request, leaves nothing here and reports
        // no metric.
        ScheduledFuture scheduledFuture = startedCommand.remove(traceId);
        if (scheduledFuture == null) {
            // not in circuit-breaker cache, return
            return;
        }
        // cancel command
        CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.cancel(scheduledFuture, true);
        // report metric
        circuitBreakerContext.getMetricCollector().report(metricEnum);
        // if passed command is this, should check if error
        if (circuitBreakerContext.getHalfOpenStatusPassedCommand().compareAndSet(traceId, null)) {
            // Only the request whose trace id holds the probe slot decides the half-open outcome;
            // the compareAndSet clears the slot so this happens once.
            handleHalfOpenPassedCommand(traceId, metricKey, metricEnum, circuitBreakerContext);
        }
        // Through logMsg, ERROR and TIMEOUT log at error level when the rule has a REJECT action,
        // and otherwise at warn.
        if (metricEnum == MetricEnum.ERROR) {
            logMsg(
                circuitBreakerContext.getReject(),
                "[circuit-breaker][" + traceId + "][" + metricKey
                        + "] server error, because sofaResponse.isError or throw exception");
        }
        if (metricEnum == MetricEnum.TIMEOUT) {
            logMsg(
                circuitBreakerContext.getReject(),
                "[circuit-breaker][" + traceId + "][" + metricKey
                        + "] server timeout, because server process timeout beyond threshold "
                        + circuitBreakerContext.getCircuitBreakerRule().getConfig()
                            .getProviderTimeout() + "ms");
        }
    }

    /**
     * A successful probe resets the collector, so old failures cannot reopen the circuit at once,
     * and then moves OPEN to CLOSE. An ERROR or TIMEOUT probe leaves the status OPEN and schedules
     * another status task after the sleep window.
     */
    private void handleHalfOpenPassedCommand(String traceId, String metricKey,
                                             MetricEnum metricEnum,
                                             CircuitBreakerContext circuitBreakerContext) {
        if (metricEnum == MetricEnum.SUCCESS) {
            // reset MetricCollector
            circuitBreakerContext.getMetricCollector().reset();
            // move to close
            circuitBreakerContext.getCircuitBreakerStatus().compareAndSet(
                CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.CLOSE);
            LOGGER
                .warn("[circuit-breaker]["
                      + traceId
                      + "]["
                      + metricKey
                      + "] circuit-breaker-status changed from open to close because this request is success, and reset metric");
        } else {
            // still in OPEN status because of ERROR or TIMEOUT, submit task to move it to half-open
            try {
                CircuitBreakerConfig config = circuitBreakerContext.getCircuitBreakerRule()
                    .getConfig();
                // submit task to change status from open to half-open
                CIRCUIT_BREAKER_STATUS_EXECUTOR.schedule(new CircuitBreakerStatusTask(metricKey,
                    traceId, circuitBreakerContext.getCircuitBreakerStatus()),
                    config.getSleepWindow());
                LOGGER.warn("[circuit-breaker][" + traceId + "][" + metricKey
                            + "] circuit-breaker-status-task submitted and will run after "
                            + config.getSleepWindow() + "ms, to change status to half-open");
            } catch (Exception e) {
                // With no pending status task the circuit would stay OPEN, so the fallback moves
                // it straight to HALFOPEN and the next request becomes the probe.
                circuitBreakerContext.getCircuitBreakerStatus().compareAndSet(
                    CircuitBreakerStatusEnum.OPEN, CircuitBreakerStatusEnum.HALFOPEN);
                LOGGER
                    .error(
                        "[circuit-breaker]["
                                + traceId
                                + "]["
                                + metricKey
                                + "] circuit-breaker-status should change to open, but circuit-breaker-status-task submit error, so change to half-open fallback",
                        e);
            }
        }
    }

    /**
     * Returns true only when a timeout task was scheduled and recorded for a trace id not already
     * tracked, and only then is START reported. Tracking is keyed by trace id alone, so a second
     * call under a tracked trace id gets false.
     */
    private boolean reportStart(CircuitBreakerContext circuitBreakerContext, String metricKey,
                                String traceId) {
        // submit task
        CircuitBreakerServerTimeoutTask timeoutTask = new CircuitBreakerServerTimeoutTask(
            metricKey, traceId, circuitBreakerContext);
        ScheduledFuture scheduledFuture;
        try {
            // The delay is the rule's providerTimeout, which endCommand's timeout log reports in
            // milliseconds.
            scheduledFuture = CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.schedule(timeoutTask,
                circuitBreakerContext.getCircuitBreakerRule().getConfig().getProviderTimeout());
        } catch (Exception e) {
            LOGGER
                .error(
                    "["
                            + traceId
                            + "]["
                            + metricKey
                            + "] request server timeout task submit error by circuit-breaker, so ignore this request",
                    e);
            // Nothing was cached, so a later endCommand for this trace finds no entry and records
            // no metric.
            return false;
        }
        // cache it
        ScheduledFuture result = startedCommand.putIfAbsent(traceId, scheduledFuture);
        if (result != null) {
            // canceled
            CIRCUIT_BREAKER_TIMEOUT_EXECUTOR.cancel(scheduledFuture, true);
            LOGGER
                .error("["
                       + traceId
                       + "]["
                       + metricKey
                       + "] request already start by circuit-breaker, so ignore this request");
            return false;
        }
        // START is counted only after caching, so every counted start has an entry for endCommand
        // to remove.
        circuitBreakerContext.getMetricCollector().report(MetricEnum.START);
        return true;
    }

    private boolean isMapEmpty(Map map) {
        // Null counts as empty, so callers need not check both.
        return map == null || map.isEmpty();
    }

    private void logMsg(Boolean reject, String msg) {
        // reject is the context's REJECT-action flag; rules without a REJECT action log at warn
        // level.
        if (reject) {
            LOGGER.error(msg);
        } else {
            LOGGER.warn(msg);
        }
    }
}
