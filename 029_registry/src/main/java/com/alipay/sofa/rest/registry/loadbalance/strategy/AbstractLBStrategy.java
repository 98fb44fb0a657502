/*
 * Handles the trivial cases of node selection so subclasses implement doChoose only for two or
 * more nodes. An empty list logs a warning and yields null, and a single node is returned
 * directly.
 */
package com.alipay.sofa.rest.registry.loadbalance.strategy;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.BaseLoadBalancer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @description: 负载均衡抽象实现：仅一个服务时直接返回，
 * 多个可用服务时交由子类选择
 */
public abstract class AbstractLBStrategy implements Strategy {

    private static Logger log = LoggerFactory.getLogger(AbstractLBStrategy.class);

    /**
     * Set by BaseLoadBalancer.setStrategy and read here only to name the balancer in the warning;
     * it stays null when the strategy is used without a balancer.
     */
    private BaseLoadBalancer loadBalancer;

    protected BaseLoadBalancer getLoadBalancer() {
        return loadBalancer;
    }

    public void setLoadBalancer(BaseLoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    @Override
    public Node choose(List<Node> nodes, Context context) {
        int serverCount = nodes.size();
        if (serverCount == 0) {
            log.warn("No servers available from load balancer: " + getLoadBalancer());
            return null;
        }
        if (serverCount == 1) {
            return nodes.get(0);
        }
        return doChoose(nodes, context);
    }

    /**
     * 子类实现
     */
    protected abstract Node doChoose(List<Node> servers, Context context);
}
