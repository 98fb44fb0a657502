/* Stand-in for the metrics registry client: an in-process registry of ids and their metrics, read back with Registry.get. */
package com.alipay.lookout.api;

public interface Metric {
}
