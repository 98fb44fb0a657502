package com.alipay.sofa.cluster.loadbalance.strategy;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

/**
 * Interface definition of Load balancing strategy.
 */
public interface Strategy {

    /**
     * Choose a server from load balancer.
     *
     * @param node the node
     * @param context the context
     * @return {@link Node} chosen alive server
     */
     Node choose(List<Node> node, Context context);
}
