/*
 * Adds up per-operation counts and nanosecond time totals in atomic counters, so concurrent
 * callers can record without locking. Averages and throughput are worked out when read.
 */
package com.alipay.sofa.platform.cache.performance.statistics;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Counts and total times (nanoseconds) per tracked operation since this object was created.
 */
public class StoreStats {
    private final Map<Tracked, AtomicLong> counts  = new EnumMap<Tracked, AtomicLong>(Tracked.class);
    private final Map<Tracked, AtomicLong> times   = new EnumMap<Tracked, AtomicLong>(Tracked.class);
    private final long                     startMs = SystemTime.INSTANCE.getMilliseconds();

    /**
     * Filled for every Tracked value, so get never returns null; the maps are not changed after
     * this.
     */
    public StoreStats() {
        for (Tracked op : Tracked.values()) {
            counts.put(op, new AtomicLong());
            times.put(op, new AtomicLong());
        }
    }

    public void recordTime(Tracked op, long timeNs) {
        counts.get(op).incrementAndGet();
        times.get(op).addAndGet(timeNs);
    }

    public long getCount(Tracked op) {
        return counts.get(op).get();
    }

    public double getAvgTimeInMs(Tracked op) {
        long count = getCount(op);
        // 3 calls with 6,000,000 ns in all give 2.0 ms. A count of zero returns 0 instead of
        // dividing by zero.
        return count == 0 ? 0 : times.get(op).get() / 1000000.0 / count;
    }

    /**
     * Operations per second since creation.
     */
    public float getThroughput(Tracked op) {
        // At least 1 ms, so a call right after creation does not divide by zero; 500 gets over
        // 2000 ms give 250.
        long elapsedMs = Math.max(1, SystemTime.INSTANCE.getMilliseconds() - startMs);
        return getCount(op) * 1000f / elapsedMs;
    }
}
