/*
 * Contract for looking up a Cluster object by an arbitrary key.
 */
package com.alipay.sofa.rest.registry.core.spi;

import com.alipay.sofa.rest.registry.core.Cluster;

public interface ClusterProvider {
    Cluster getCluster(Object key);
}
