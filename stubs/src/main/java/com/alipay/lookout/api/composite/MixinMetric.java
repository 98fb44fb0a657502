/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api.composite;

import com.alipay.lookout.api.Counter;
import com.alipay.lookout.api.DistributionSummary;
import com.alipay.lookout.api.Metric;
import com.alipay.lookout.api.Timer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Several named metrics under one id. */
public class MixinMetric implements Metric {
    private final Map<String, Metric> metrics = new ConcurrentHashMap<String, Metric>();

    @SuppressWarnings("unchecked")
    private synchronized <M extends Metric> M get(String name, M created) {
        Metric metric = metrics.get(name);
        if (metric == null) {
            metrics.put(name, created);
            return created;
        }
        return (M) metric;
    }

    public Counter counter(String name) {
        return get(name, new Counter());
    }

    public Timer timer(String name) {
        return get(name, new Timer());
    }

    public DistributionSummary distributionSummary(String name) {
        return get(name, new DistributionSummary());
    }

    public Map<String, Metric> getMetrics() {
        return metrics;
    }
}
