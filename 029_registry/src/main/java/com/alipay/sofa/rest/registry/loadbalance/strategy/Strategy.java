package com.alipay.sofa.rest.registry.loadbalance.strategy;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

/**
 * @description: 负载均衡策略
 */
public interface Strategy {

    /**
     * 负载均衡
     * @param servers 所有可以调用的服务
     * @return 负载均衡后的服务地址
     */
    Node choose(List<Node> servers, Context context);
}
