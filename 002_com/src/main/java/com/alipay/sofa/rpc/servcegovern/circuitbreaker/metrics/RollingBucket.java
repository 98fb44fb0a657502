/*
 * Counts events per epoch second in a concurrent map and sums the most recent window seconds.
 * Older entries stay in the map until removeOldBuckets prunes them.
 */
package com.alipay.sofa.rpc.servcegovern.circuitbreaker.metrics;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.BadRequestException;

public class RollingBucket {
    private final int                           window;
    private final ConcurrentHashMap<Long, AtomicLong> number;

    public RollingBucket(int window) {
        // A window of zero or less is rejected with a JAX-RS BadRequestException, which
        // MetricCollector lets propagate out of its constructor.
        if (window <= 0) {
            throw new BadRequestException("RollingBucket metric window is illegal");
        } else {
            this.window = window;
        }

        number = new ConcurrentHashMap<>();
    }

    public int getWindow() {
        return window;
    }

    /**
     * Returns the live map held in the field, so callers can read and change counts directly.
     */
    public ConcurrentHashMap<Long, AtomicLong> getNumber() {
        return number;
    }

    public void increment(Long key, int delta) {
        // Keys of zero or less and deltas of zero or less are silently ignored.
        if (key > 0 && delta > 0) {
            AtomicLong atomicLong = number.get(key);
            if (atomicLong != null) {
                atomicLong.addAndGet(delta);
            } else {
                // If another thread created the counter between get and putIfAbsent, the delta is
                // added to that counter instead, so no increment is lost.
                AtomicLong oldOne = number.putIfAbsent(key, new AtomicLong(delta));
                if (oldOne != null) {
                    oldOne.addAndGet(delta);
                }
            }
        }
    }

    /**
     * Window 10 at second 100 sums keys 91 to 100.
     */
    public long sum() {
        long sum = 0;
        long current = System.currentTimeMillis()/1000;
        long win = current - window + 1;
        for (long i = win; i <= current; i++) {
            // A second with no entry adds nothing, so idle seconds count as zero.
            AtomicLong atomicLong = number.get(i);
            if (atomicLong != null) {
                sum += atomicLong.get();
            }
        }
        return sum;
    }

    public void removeOldBuckets(long current) {

        // Enumerations over a ConcurrentHashMap are weakly consistent, so removing keys while
        // iterating is allowed and does not throw.
        Enumeration<Long> allKeys = number.keys();
        if (allKeys == null) {
            return;
        }
        while (allKeys.hasMoreElements()) {
            Long key = allKeys.nextElement();
            if (current - key >= window) {
                number.remove(key);
            }
        }
    }
}
