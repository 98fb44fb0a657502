/*
 * Template for load-balancing strategies. choose handles lists of zero or one node itself and
 * passes longer lists to the subclass's doChoose. The balancer reference, which
 * BaseLoadBalancer.setStrategy sets, is used here only to name the balancer in log messages.
 */
package com.alipay.sofa.cluster.loadbalance.strategy;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.BaseLoadBalancer;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Load balancing strategy abstract.
 */
public abstract class  AbstractLBStrategy implements Strategy {

    private static  Logger logger        = LoggerFactory.getLogger(AbstractLBStrategy.class);

    /**
     * load balancer
     */
    private BaseLoadBalancer loadBalancer;

    /**
     * get loadbalancer
     * @return
     */
    protected  BaseLoadBalancer getLoadBalancer() {
        return loadBalancer;
    }

    /**
     * Sets load balancer.
     *
     * @param loadBalancer the load balancer
     */
    public  void setLoadBalancer(BaseLoadBalancer loadBalancer) {
        this.loadBalancer = loadBalancer;
    }

    /**
     * 选择
     * @param servers
     * @param context
     * @return
     */
    @Override
    public  Node choose(List<Node> servers, Context context) {
        // A null list throws here, but BaseLoadBalancer returns early on null or empty lists
        // before calling.
        int serverCount = servers.size();
        if (serverCount == 0) {
            logger.warn("No servers available from load balancer: " + getLoadBalancer());
            return null;
        }
        // With one node there is nothing to pick, so doChoose always gets at least two nodes.
        if (serverCount == 1) {
            return servers.get(0);
        }
        return doChoose(servers,context);
    }

    protected abstract Node doChoose(List<Node> servers, Context context);
}
