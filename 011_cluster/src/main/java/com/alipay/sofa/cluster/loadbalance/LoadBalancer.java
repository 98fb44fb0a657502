package com.alipay.sofa.cluster.loadbalance;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.strategy.Strategy;

import java.util.List;

/**
 * Interface definition of Load balancer balancer.
 */
public  interface LoadBalancer {

    /**
     * choose specificNode by nodeList and context
     * @param nodeList
     * @param context
     * @return
     */
    public  Node chooseNode(List<Node> nodeList, Context context);

    /**
     * set strategy
     * @param strategy the inner strategy
     */
    public  void setStrategy(Strategy strategy);

}
