/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api.info;

import com.alipay.lookout.api.Metric;

public interface Info<T> extends Metric {
    T value();
}
