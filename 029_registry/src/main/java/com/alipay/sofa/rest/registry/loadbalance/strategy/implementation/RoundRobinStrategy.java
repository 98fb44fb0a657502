/*
 * Cycles through the node list using an atomic counter, so concurrent calls on one instance each
 * take a distinct step. A null entry in the list makes it advance and retry, for up to ten
 * attempts, before it throws.
 */
package com.alipay.sofa.rest.registry.loadbalance.strategy.implementation;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.BaseLoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.LoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.strategy.AbstractLBStrategy;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Round Robin Strategy
 * 从服务轮询
 */
public class RoundRobinStrategy extends AbstractLBStrategy {
    /**
     * Shared across all calls and lists; the first call yields index 1, not 0, because the counter
     * is incremented before use.
     */
    AtomicInteger nextIdx                        = new AtomicInteger(0);

    private static Logger log = LoggerFactory.getLogger(RoundRobinStrategy.class);

    public RoundRobinStrategy() {
    }

    public RoundRobinStrategy(LoadBalancer lb) {
        this();
        this.setLoadBalancer((BaseLoadBalancer) lb);
    }

    /**
     * 1.获取服务数量
     * 2.自增原子计数不断取余（取余后的数字不超过服务数量）
     * 3.返回取余后的服务
     */
    @Override
    public Node doChoose(List<Node> servers, Context context) {

        Node server = null;
        int index = 0;
        int count = 0;
        while (server == null && count++ < 10) {
            int serverCount = servers.size();
            // mask the sign bit so the index stays valid after the counter overflows
            index = (nextIdx.incrementAndGet() & Integer.MAX_VALUE) % serverCount;
            server = servers.get(index);

            if (count >= 10) {
                log.warn("No available alive servers after 10 tries from load balancer: "
                         + getLoadBalancer());
            }

            if (server != null) {
                return server;
            }
        }

        throw new RuntimeException("No available alive servers found!");
    }

}
