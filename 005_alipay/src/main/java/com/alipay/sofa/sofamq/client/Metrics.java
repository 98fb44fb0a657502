/*
 * Keeps process-wide counters of sends and deliveries, each keyed by kind, group, topic and
 * outcome, and taken from the trace contexts. A counter is created the first time its key is seen
 * and is never removed.
 */
package com.alipay.sofa.sofamq.client;

import com.alipay.sofa.sofamq.client.trace.ConsumeMessageContext;
import com.alipay.sofa.sofamq.client.trace.SendMessageContext;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts sends and deliveries by group, topic and outcome, e.g. "consume|G1|T1|00" or "send|G1|T1|true".
 */
public class Metrics {

    /**
     * One counter for each distinct key string. The map only grows, by one entry per new
     * combination of group, topic and outcome.
     */
    private static final ConcurrentMap<String, AtomicLong> COUNTERS = new ConcurrentHashMap<String, AtomicLong>();

    public static void consume(ConsumeMessageContext context) {
        count("consume|" + context.getGroup() + "|" + context.getTopic() + "|" + context.getStatus());
    }

    public static void send(SendMessageContext context) {
        // The outcome is SendMessageContext.isSuccess, so the key ends in "true" whenever no
        // exception was recorded.
        count("send|" + context.getGroup() + "|" + context.getMessage().getTopic() + "|" + context.isSuccess());
    }

    private static void count(String key) {
        AtomicLong counter = COUNTERS.get(key);
        if (counter == null) {
            // Two threads may both build an AtomicLong here, but putIfAbsent keeps only the first.
            // Reading the entry back makes both increment that same instance, so no count is lost.
            COUNTERS.putIfAbsent(key, new AtomicLong());
            counter = COUNTERS.get(key);
        }
        counter.incrementAndGet();
    }
}
