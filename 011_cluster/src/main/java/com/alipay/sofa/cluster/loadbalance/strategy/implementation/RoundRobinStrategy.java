package com.alipay.sofa.cluster.loadbalance.strategy.implementation;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.BaseLoadBalancer;
import com.alipay.sofa.cluster.loadbalance.LoadBalancer;
import com.alipay.sofa.cluster.loadbalance.strategy.AbstractLBStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Round robin load balancer.
 */
public class  RoundRobinStrategy extends   AbstractLBStrategy {

    /**
     * the next index
     */
    AtomicInteger      nextIdx = new AtomicInteger(0);

    /**
     * Rotates through nodes with one counter shared by every list and caller.
     */
    private static  Logger logger  = LoggerFactory.getLogger(RoundRobinStrategy.class);

    /**
     * Instantiates a new Round robin load balancer.
     */
    public RoundRobinStrategy() {
    }

    /**
     * Instantiates a new Round robin load balancer.
     *
     * @param lb the lb
     */
    public RoundRobinStrategy(LoadBalancer lb) {
        this();
        // Throws ClassCastException if lb is not a BaseLoadBalancer.
        this.setLoadBalancer((BaseLoadBalancer) lb);
    }

    /**
     * choose node by round robin
     * @param nodes
     * @param context
     * @return
     */
    @Override
    public Node doChoose(List<Node> nodes, Context context) {

        int count = 0;
        Node server = null;
        int index = 0;
        // Allows at most 10 attempts and skips null entries in the list.
        while (server == null && count++ < 10) {
            int serverCount = nodes.size();
            // mask the sign bit so the index stays valid after the counter overflows
            index = (nextIdx.incrementAndGet() & Integer.MAX_VALUE) % serverCount;
            server = nodes.get(index);

            if (count >= 10) {
                logger.warn("No available alive servers after 10 tries from load balancer: "
                            + getLoadBalancer());
            }

            if (server != null) {
                return server;
            }
        }
        // Reached only when every attempt hit a null entry.
        throw new RuntimeException("No available alive servers found!");
    }
}
