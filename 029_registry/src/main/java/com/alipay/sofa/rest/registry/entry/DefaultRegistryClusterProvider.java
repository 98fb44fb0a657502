/*
 * Supplies Cluster objects backed by the injected Registry, each fixed to one key. A Cluster holds
 * no nodes itself; it asks the registry every time.
 */
package com.alipay.sofa.rest.registry.entry;

import com.alipay.sofa.rest.registry.core.Cluster;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.core.spi.ClusterProvider;
import com.google.inject.Inject;

import java.util.List;

public class DefaultRegistryClusterProvider implements ClusterProvider {

    private Registry registry;

    @Inject
    public DefaultRegistryClusterProvider(Registry registry) {
        this.registry = registry;
    }

    @Override
    public Cluster getCluster(final Object key) {
        // No caching: each getNodes call reflects the latest registered nodes and may return null.
        return new Cluster() {
            @Override
            public List<Node> getNodes() {
                return getFreshNodes(key);
            }
        };
    }

    private List<Node> getFreshNodes(Object key) {
        return registry.get(key);
    }

}
