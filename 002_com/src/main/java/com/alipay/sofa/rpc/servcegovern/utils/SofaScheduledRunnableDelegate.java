/*
 * Runs a scheduled task, then lowers the shared pending-task counter it was given.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 执行完成后减少待执行任务计数的任务包装
 */
public class SofaScheduledRunnableDelegate implements Runnable {

    private final AtomicInteger queueSize;

    private final Runnable command;

    public SofaScheduledRunnableDelegate(AtomicInteger queueSize, Runnable command) {
        this.queueSize = queueSize;
        this.command = command;
    }

    @Override
    public void run() {
        try {
            command.run();
        } finally {
            // The decrement sits in finally, so a task that throws still frees its slot.
            queueSize.decrementAndGet();
        }
    }
}
