/*
 * Creates its metric ids once, at class load, and reports everything through the same Lookout
 * registry. info publishes a fixed value. registerTrThreadPoolMetrics registers gauges that read
 * the pool's live state whenever the registry samples them. collectMetricsOnServiceReturn adds one
 * to a counter for each call, keyed by the service, method and result code taken from the tracer's
 * log context.
 */
package com.alipay.sofa.rpc.core.util;

import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.lookout.api.Gauge;
import com.alipay.lookout.api.Id;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.composite.MixinMetric;
import com.alipay.lookout.api.info.Info;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * RPC metrics in the metrics registry: configuration infos, the TR server pool and the count of
 * served calls per service, method and result.
 */
public class MetricsUtil {

    private static final Id TR_THREADPOOL_ACTIVE_COUNT = Lookout.registry().createId(
                                                           "rpc.tr.threadpool.active.count");
    private static final Id TR_THREADPOOL_QUEUE_SIZE   = Lookout.registry().createId(
                                                           "rpc.tr.threadpool.queue.size");
    private static final Id TR_THREADPOOL_POOL_SIZE    = Lookout.registry().createId(
                                                           "rpc.tr.threadpool.pool.size");
    private static final Id PROVIDER                   = Lookout.registry().createId(
                                                           "rpc.provider.service.stats");

    /**
     * The anonymous Info keeps the given reference and returns it on every read, so it reflects
     * later changes only if that object is mutable.
     */
    public static <T> void info(Id id, final T value) {
        Lookout.registry().info(id, new Info<T>() {
            @Override
            public T value() {
                return value;
            }
        });
    }

    /**
     * The gauges read the pool only when sampled, not now, and hold a reference to it for as long
     * as the registry keeps them.
     */
    public static void registerTrThreadPoolMetrics(final ThreadPoolExecutor threadPool) {
        Lookout.registry().gauge(TR_THREADPOOL_ACTIVE_COUNT, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return threadPool.getActiveCount();
            }
        });
        Lookout.registry().gauge(TR_THREADPOOL_QUEUE_SIZE, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return threadPool.getQueue().size();
            }
        });
        Lookout.registry().gauge(TR_THREADPOOL_POOL_SIZE, new Gauge<Integer>() {
            @Override
            public Integer value() {
                return threadPool.getPoolSize();
            }
        });
    }

    /**
     * Counts one served call under its service, method and result code.
     */
    public static void collectMetricsOnServiceReturn(RpcLogContext logContext) {
        // Without a log context nothing is counted.
        if (logContext == null) {
            return;
        }
        // String.valueOf turns a null service or method name into the tag "null" instead of
        // failing.
        MixinMetric metric = Lookout.registry().mixinMetric(
            PROVIDER.withTag("service", String.valueOf(logContext.getServiceName()))
                .withTag("method", String.valueOf(logContext.getMethodName())));
        // There is one counter per result code within the mixin; for example, a code "00" is
        // counted under "result.00", and a null code under "result.null".
        metric.counter("result." + logContext.getResultCode()).inc();
    }
}
