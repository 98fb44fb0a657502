/*
 * Wraps a ScheduledThreadPoolExecutor and limits how many tasks may be scheduled but not yet
 * finished. schedule increments a shared counter and rejects the task when the counter would pass
 * maxQueueSize. Accepted tasks are wrapped in SofaScheduledRunnableDelegate, which decrements the
 * same counter once the task finishes, whether it returns or throws. Worker threads come from a
 * NamedThreadFactory given the pool name.
 */
package com.alipay.sofa.rpc.utils;

import com.alipay.sofa.rpc.common.struct.NamedThreadFactory;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 带任务队列的JDK连接线程池ScheduledThreadPoolExecutor实现
 */
public class SofaScheduledExecutorService {
    /**
     * logger
     */
    private static final Logger        LOGGER = LoggerFactory
                                                  .getLogger(SofaScheduledExecutorService.class);
    /**
     * 内层的Executor
     */
    private final ScheduledExecutorService scheduledExecutorService;
    /**
     * 任务等待队列大小计数
     */
    private final AtomicInteger        queueSize;
    /**
     * 队列的最大值
     */
    private final int                  maxQueueSize;

    public SofaScheduledExecutorService(int coreSize, int maxQueueSize, String poolName) {
        this.scheduledExecutorService = new ScheduledThreadPoolExecutor(coreSize, new NamedThreadFactory(poolName, true));
        this.queueSize = new AtomicInteger(0);
        this.maxQueueSize = maxQueueSize;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delay) {

        // Incrementing first and undoing on overflow keeps concurrent callers from both passing
        // the check. With maxQueueSize 2 and two tasks pending, a third call sees 3 and is
        // rejected.
        if (queueSize.incrementAndGet() > maxQueueSize) {
            // 已经太多，等待的请求都不要执行了
            queueSize.decrementAndGet();
            LOGGER.error(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_COMMAND_BEYOND_QUEUE_SIZE,
                maxQueueSize));
            // The rejection is logged and also thrown, so the caller must handle
            // RejectedExecutionException.
            throw new RejectedExecutionException(
                AlipayLogCodes.getLog(AlipayLogCodes.ERROR_COMMAND_BEYOND_QUEUE_SIZE, maxQueueSize));
        } else {
            // 计数完成
            return scheduledExecutorService
                    .schedule(new SofaScheduledRunnableDelegate(queueSize, command), delay, TimeUnit.MILLISECONDS);
        }
    }
}
