/*
 * Separates logging of trace records from the code that produces them. append places a record on a
 * bounded queue without blocking. A single daemon thread, created by start, polls that queue and
 * logs each record to "SofaMQTrace". The worker field is both the thread handle and the run flag.
 * shutdown clears it, and the thread then keeps draining until the queue is empty before it exits.
 */
package com.alipay.sofa.sofamq.client.trace.dispatch;

import com.alipay.sofa.sofamq.client.trace.common.TraceContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.exception.MQClientException;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes trace records to the "SofaMQTrace" log from its own thread, so that senders never wait for it. Records that
 * find the queue full are dropped.
 */
public class AsyncDispatcher {

    private static final Logger                TRACE = LoggerFactory.getLogger("SofaMQTrace");

    /**
     * The queue holds at most 2048 pending records, so offer refuses the 2049th until the worker
     * takes one.
     */
    private final BlockingQueue<TraceContext> queue = new ArrayBlockingQueue<TraceContext>(2048);

    private volatile Thread                    worker;

    public void start() throws MQClientException {
        // A second start throws instead of creating another worker.
        if (worker != null) {
            throw new MQClientException("trace dispatcher already started", null);
        }
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop continues after shutdown until the queue is empty. The 100 ms poll
                // timeout lets it see the cleared flag even when no record arrives.
                while (worker != null || !queue.isEmpty()) {
                    try {
                        TraceContext context = queue.poll(100, TimeUnit.MILLISECONDS);
                        if (context != null) {
                            TRACE.info("{}", context);
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "SofaMQ-TraceDispatcher");
        worker.setDaemon(true);
        worker.start();
    }

    public boolean append(TraceContext context) {
        return queue.offer(context);
    }

    public void shutdown() {
        worker = null;
    }
}
