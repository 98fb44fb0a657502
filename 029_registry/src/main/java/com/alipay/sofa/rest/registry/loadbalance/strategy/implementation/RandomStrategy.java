/*
 * Selects a node at a uniformly random index, using one Random instance per strategy object.
 */
package com.alipay.sofa.rest.registry.loadbalance.strategy.implementation;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.strategy.AbstractLBStrategy;

import java.util.List;
import java.util.Random;

/**
 * Random Strategy
 */
public class RandomStrategy extends AbstractLBStrategy {

    /**
     * 1.服务数量
     * 2.从服务数量中随机选择一个下标
     * 3.返回服务
     */
    @Override
    protected Node doChoose(List<Node> servers, Context context) {
        int size = servers.size();
        if (size > 0) {
            // nextInt(size) returns 0 to size-1, for example 0, 1 or 2 for three nodes, so the
            // index is always in range.
            int idx = random.nextInt(size);
            return servers.get(idx);
        }
        return null;
    }

    private final Random random = new Random();
}
