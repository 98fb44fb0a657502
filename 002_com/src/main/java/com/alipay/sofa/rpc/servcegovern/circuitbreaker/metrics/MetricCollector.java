/*
 * Collects per-second counts of started, successful, failed and timed-out calls for one
 * circuit-breaker key, and keeps each kind in its own RollingBucket sized by the config's window.
 * Each instance schedules a recurring MetricCleanJob on one static executor that every collector
 * shares. It stores the returned future in a static map under its config key, so the map and the
 * executor are shared by every collector in the JVM. Building a second collector for the same key
 * cancels the first one's job before scheduling its own. resetMetric and resetAllMetrics cancel
 * jobs from outside any instance.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

import com.alipay.sofa.rpc.servcegovern.circuitbreaker.model.CircuitBreakerConfig;
import com.alipay.sofa.rpc.servcegovern.circuitbreaker.task.MetricCleanJob;
import com.alipay.sofa.rpc.servcegovern.utils.SofaScheduledExecutorService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

public class MetricCollector {
    private static final SofaScheduledExecutorService SOFA_SCHEDULED_EXECUTOR_SERVICE =
        new SofaScheduledExecutorService(2, 10000, "SOFA-RPC-CIRCUIT-BREAKER-METRIC-CLEAR");
    //提交的调度任务
    private static final ConcurrentHashMap<String, ScheduledFuture> SUBMITTED_JOB          = new ConcurrentHashMap<>();

    /**
     * All four buckets use the same window, so their sums taken in the same second cover the same
     * span of seconds.
     */
    private final RollingBucket        totalRequests;
    private final RollingBucket        successes;
    private final RollingBucket        errors;
    private final RollingBucket        timeouts;
    private final CircuitBreakerConfig config;

    /**
     * 根据Key重置一个指标
     */
    public static void resetMetric(String metricKey) {
        // Removing the entry before cancelling means an unknown or already reset key does nothing,
        // and each stored future is cancelled at most once through this path.
        ScheduledFuture scheduledFuture = SUBMITTED_JOB.remove(metricKey);
        if (scheduledFuture != null) {
            SOFA_SCHEDULED_EXECUTOR_SERVICE.cancel(scheduledFuture, true);
        }
    }

    /**
     * 删除所有数据
     */
    public static void resetAllMetrics() {
        for (Map.Entry<String, ScheduledFuture> entry : SUBMITTED_JOB.entrySet()) {
            SOFA_SCHEDULED_EXECUTOR_SERVICE.cancel(entry.getValue(), true);
        }

        SUBMITTED_JOB.clear();
    }

    /**
     * Cancelling any job already stored for this key comes first, so one clean job per key stays
     * registered. If a bucket below throws for a window of zero or less, the old job is already
     * gone and no new one is scheduled.
     */
    public MetricCollector(CircuitBreakerConfig config) {
        //先重置
        resetMetric(config.getKey());
        //再赋值
        this.config = config;
        totalRequests = new RollingBucket(config.getTotalMetricWindow());
        successes     = new RollingBucket(config.getTotalMetricWindow());
        errors        = new RollingBucket(config.getTotalMetricWindow());
        timeouts      = new RollingBucket(config.getTotalMetricWindow());

        // The job is handed this collector. The initial delay and period are both 500 in the
        // executor's own unit. The future is kept so that resetMetric can cancel it later.
        ScheduledFuture scheduledFuture = SOFA_SCHEDULED_EXECUTOR_SERVICE.scheduleAtFixedRate(new MetricCleanJob(config.getKey(), this), 500L, 500L);
        SUBMITTED_JOB.put(config.getKey(), scheduledFuture);
    }

    public RollingBucket getTotalRequests() {
        return totalRequests;
    }

    public RollingBucket getSuccesses() {
        return successes;
    }

    public RollingBucket getErrors() {
        return errors;
    }

    public RollingBucket getTimeouts() {
        return timeouts;
    }

    public void removeOld() {
        // Drops every entry at least one window old. With window 10 at second 100, key 90 goes
        // because 100 - 90 = 10, while key 91 stays, matching the span that sum reads.
        long current = System.currentTimeMillis()/1000;
        resetAll(current);
    }

    /**
     * 上报一个指标
     */
    public void report(MetricEnum metricEnum) {
        // The key is the epoch second, so every report in the same second adds to one entry. The
        // default branch cannot be reached with the four current constants.
        long key = System.currentTimeMillis()/1000;

        switch (metricEnum) {
            case START:
                totalRequests.increment(key, 1);
                break;
            case SUCCESS:
                successes.increment(key, 1);
                break;
            case ERROR:
                errors.increment(key, 1);
                break;
            case TIMEOUT:
                timeouts.increment(key, 1);
                break;
            default:
                break;
        }
    }

    /**
     * 重置当前指标
     */
    public void reset() {
        // Moving the cut-off forward by one full window makes every key up to the current second
        // meet current - key >= window, so all recorded counts are dropped. At second 100 with
        // window 10 the cut-off is 110, and key 100 goes because 110 - 100 = 10.
        long current = System.currentTimeMillis()/1000 + config.getTotalMetricWindow();

        resetAll(current);
    }

    /**
     * Prunes the four buckets one after another with the same cut-off. The steps are not atomic
     * with respect to concurrent report calls.
     */
    private void resetAll(long current) {
        timeouts.removeOldBuckets(current);
        errors.removeOldBuckets(current);
        successes.removeOldBuckets(current);
        totalRequests.removeOldBuckets(current);
    }
}
