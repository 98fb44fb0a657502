/*
 * Runs a task and then decrements the counter it shares with SofaScheduledExecutorService, freeing
 * the task's slot even when the task throws.
 */
package com.alipay.sofa.rpc.utils;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务执行的代理类，任务执行完成后计数减一
 */
public class SofaScheduledRunnableDelegate implements Runnable {
    /**
     * 任务等待队列大小计数
     */
    private final AtomicInteger queueSize;
    /**
     * 真实的代理对象
     */
    private final Runnable      command;

    /**
     * @param queueSize 队列大小计数
     * @param command 任务
     */
    public SofaScheduledRunnableDelegate(AtomicInteger queueSize, Runnable command) {
        this.queueSize = queueSize;
        this.command = command;
    }

    /**
     * 执行任务，完成后计数器减一
     */
    @Override
    public void run() {
        try {
            command.run();
        } finally {
            // Placed in finally so a failing task still frees its slot; the exception itself still
            // propagates to the executor.
            queueSize.decrementAndGet();
        }
    }
}
