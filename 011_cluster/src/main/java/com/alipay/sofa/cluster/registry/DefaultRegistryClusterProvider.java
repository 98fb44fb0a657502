/*
 * Hands out clusters that hold no node list of their own: each getNodes call asks the injected
 * registry again for the key.
 */
package com.alipay.sofa.cluster.registry;

import com.alipay.sofa.cluster.core.Cluster;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.core.spi.ClusterProvider;
import com.google.inject.Inject;

import java.util.List;

/**
 * Default registry cluster provider, always get cluster from registry
 *
 */
public class DefaultRegistryClusterProvider implements ClusterProvider {


    private Registry registry;

    @Inject
    public DefaultRegistryClusterProvider(Registry registry) {
        this.registry = registry;
    }

    /**
     * get cluster by key
     * @param key
     * @return
     */
    @Override
    public Cluster getCluster(final Object key) {
        return new Cluster() {
            @Override
            public List<Node> getNodes() {
                // The list is not cached, so a list stored by a later asynchronous registry update
                // shows up on the next call.
                return getFreshNodes(key);
            }
        };
    }


    private List<Node> getFreshNodes(Object key) {
        return registry.get(key);
    }
}
