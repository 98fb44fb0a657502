/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class Timer implements Metric {
    private final AtomicLong count = new AtomicLong();
    private final AtomicLong total = new AtomicLong();

    public void record(long duration, TimeUnit unit) {
        count.incrementAndGet();
        total.addAndGet(unit.toMillis(duration));
    }

    public long count() {
        return count.get();
    }

    public long totalTimeMillis() {
        return total.get();
    }
}
