/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

import com.alipay.lookout.api.composite.MixinMetric;
import com.alipay.lookout.api.info.Info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Registry {
    private final Map<Id, Metric> metrics = new ConcurrentHashMap<Id, Metric>();

    public Id createId(String name) {
        return new Id(name);
    }

    public <T> Info<T> info(Id id, Info<T> info) {
        metrics.put(id, info);
        return info;
    }

    public <T> Gauge<T> gauge(Id id, Gauge<T> gauge) {
        metrics.put(id, gauge);
        return gauge;
    }

    public synchronized MixinMetric mixinMetric(Id id) {
        Metric metric = metrics.get(id);
        if (!(metric instanceof MixinMetric)) {
            metric = new MixinMetric();
            metrics.put(id, metric);
        }
        return (MixinMetric) metric;
    }

    public Metric get(Id id) {
        return metrics.get(id);
    }

    public Map<Id, Metric> getMetrics() {
        return metrics;
    }
}
