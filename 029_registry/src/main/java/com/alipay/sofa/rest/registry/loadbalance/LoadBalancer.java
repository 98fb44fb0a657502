/*
 * Contract for choosing one node per call from a list of candidate nodes, with a replaceable
 * selection strategy.
 */
package com.alipay.sofa.rest.registry.loadbalance;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.strategy.Strategy;

import java.util.List;

/**
 * @description: 负载均衡接口
 */
public interface LoadBalancer {

    /**
     * 选择一个节点进行调用
     * @param nodes 可调用的服务列表
     */
    Node chooseNode(List<Node> nodes, Context context);

    void setStrategy(Strategy strategy);
}
