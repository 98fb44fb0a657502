/* Stand-in for the metrics registry client. */
package com.alipay.lookout.api.composite;

public interface MixinMetric {
}
