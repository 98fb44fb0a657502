/*
 * Wraps a scheduled thread pool so that one-shot delayed tasks are capped by a shared counter of
 * tasks submitted but not yet finished or cancelled. schedule raises the count and wraps the task
 * in SofaScheduledRunnableDelegate, which lowers the count after the task runs. cancel lowers it
 * when a pending one-shot task is cancelled. Periodic tasks from scheduleAtFixedRate bypass the
 * counter.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.common.struct.NamedThreadFactory;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RunnableScheduledFuture;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 限制待执行任务数量的定时任务执行器
 */
public class SofaScheduledExecutorService {
    private final static Logger LOGGER = LoggerFactory.getLogger(SofaScheduledExecutorService.class);

    private final ScheduledExecutorService scheduledExecutorService;

    private final AtomicInteger queueSize;

    private final int maxQueueSize;

    public SofaScheduledExecutorService(int coreSize, int maxQueueSize, String name) {
        // ScheduledThreadPoolExecutor's own delay queue is unbounded, so maxQueueSize is the only
        // limit on pending one-shot tasks.
        scheduledExecutorService = new ScheduledThreadPoolExecutor(coreSize, new NamedThreadFactory(name, true));
        queueSize = new AtomicInteger(0);
        this.maxQueueSize = maxQueueSize;
    }

    public ScheduledFuture<?> schedule(Runnable command, long delayMillis) {
        // Incrementing first and rolling back on overflow keeps concurrent callers from both
        // taking the last slot. With maxQueueSize 2 and two tasks pending, a third call sees 3,
        // restores 2 and is rejected.
        if (queueSize.incrementAndGet() > maxQueueSize) {
            queueSize.decrementAndGet();
            LOGGER.error("Submitted command num is beyond the maxQueueSize " + maxQueueSize);
            throw new RejectedExecutionException("Submitted command num is beyond the maxQueueSize " + maxQueueSize);
        }
        return scheduledExecutorService.schedule(new SofaScheduledRunnableDelegate(queueSize, command), delayMillis, TimeUnit.MILLISECONDS);
    }

    public ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initDelay,
                                                  long delayMillis) {
        // These tasks are neither wrapped nor counted, so they never change queueSize.
        return scheduledExecutorService.scheduleAtFixedRate(command, initDelay, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Releases one slot only when a one-shot task is actually cancelled; a null future, a periodic
     * task, or a task that already finished releases nothing.
     */
    public void cancel(ScheduledFuture scheduledFuture, boolean mayInterruptIfRunning) {
        if (scheduledFuture == null) {
            return;
        }
        boolean cancelled = false;
        try {
            cancelled = scheduledFuture.cancel(mayInterruptIfRunning);
        } catch (Exception e) {
            LOGGER.error("cancel command error: ", e);
        } finally {
            if (cancelled && !(scheduledFuture instanceof RunnableScheduledFuture
                && ((RunnableScheduledFuture) scheduledFuture).isPeriodic())) {
                queueSize.decrementAndGet();
            }
        }

    }

}
