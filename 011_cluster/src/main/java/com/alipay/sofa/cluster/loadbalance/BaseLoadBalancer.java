package com.alipay.sofa.cluster.loadbalance;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.strategy.AbstractLBStrategy;
import com.alipay.sofa.cluster.loadbalance.strategy.Strategy;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.List;

/**
 * Delegates node choice to a pluggable Strategy and gives AbstractLBStrategy instances a
 * back-reference to this balancer.
 */
public class BaseLoadBalancer implements LoadBalancer {

    /**
     * current lb strategy
     */
    private Strategy            strategy;

    /**
     * Instantiates a new base load balancer.
     *
     * @param strategy the strategy
     */
    @Inject
    public BaseLoadBalancer(Strategy strategy) {
        this.setStrategy(strategy);
    }

    /**
     * set strategy
     *
     * @param strategy the inner strategy
     */
    @Override
    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
        // Only AbstractLBStrategy gets the back-reference, which its log messages use. Other
        // Strategy types are stored as given.
        if (strategy instanceof AbstractLBStrategy) {
            ((AbstractLBStrategy) strategy).setLoadBalancer(this);
        }
    }

    /**
     * choose specificNode by nodeList and context
     *
     * @param nodeList
     * @param context
     * @return
     */
    @Override
    public Node chooseNode(List<Node> nodeList, Context context) {
        // A null or empty list returns null before the strategy check, so a missing strategy fails
        // only for non-empty lists.
        if (nodeList == null || nodeList.isEmpty()) {
            return null;
        }
        // Throws IllegalStateException if no strategy has been set.
        Preconditions.checkState(strategy != null);

        return strategy.choose(nodeList, context);
    }
}
