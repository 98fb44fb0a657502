/*
 * Picks one node from an already routed list by passing it to an injected Strategy; a null or
 * empty list returns null before the strategy is consulted. Setting a strategy also gives
 * AbstractLBStrategy instances a back-reference to this balancer.
 */
package com.alipay.sofa.rest.registry.loadbalance;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.strategy.AbstractLBStrategy;
import com.alipay.sofa.rest.registry.loadbalance.strategy.Strategy;
import com.google.common.base.Preconditions;
import com.google.inject.Inject;

import java.util.List;

/**
 * @description: 基础负载均衡实现，按注入的策略从可用节点中选择一个
 */
public class BaseLoadBalancer implements LoadBalancer {

    private Strategy strategy;

    @Inject
    public BaseLoadBalancer(Strategy strategy) {
        setStrategy(strategy);
    }

    @Override
    public void setStrategy(Strategy strategy) {
        this.strategy = strategy;
        // The strategy reads this back-reference only to name the balancer in its warnings.
        if (strategy instanceof AbstractLBStrategy) {
            ((AbstractLBStrategy) strategy).setLoadBalancer(this);
        }
    }

    @Override
    public Node chooseNode(List<Node> nodes, Context context) {
        // 对路由过滤后剩余的可用节点按策略进行均衡
        if (nodes == null || nodes.isEmpty()) {
            return null;
        }
        // Throws IllegalStateException if no strategy was ever set.
        Preconditions.checkState(strategy != null);
        return strategy.choose(nodes, context);
    }
}
