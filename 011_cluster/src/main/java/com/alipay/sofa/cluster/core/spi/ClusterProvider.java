/*
 * Lookup hook ClusterEngine uses to resolve a key to a Cluster.
 */
package com.alipay.sofa.cluster.core.spi;

import com.alipay.sofa.cluster.core.Cluster;

public interface ClusterProvider {
    /**
     * 根据应用程序的标识返回集群中的服务列表
     * 
     * @return
     */
    Cluster getCluster(Object key);
}
