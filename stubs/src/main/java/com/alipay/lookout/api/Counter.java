/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

import java.util.concurrent.atomic.AtomicLong;

public class Counter implements Metric {
    private final AtomicLong count = new AtomicLong();

    public void inc() {
        count.incrementAndGet();
    }

    public void inc(long n) {
        count.addAndGet(n);
    }

    public long count() {
        return count.get();
    }
}
