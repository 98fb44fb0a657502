/*
 * Picks a node at random. It is called through AbstractLBStrategy.choose, so each list it gets
 * holds at least two nodes.
 */
package com.alipay.sofa.cluster.loadbalance.strategy.implementation;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.strategy.AbstractLBStrategy;

import java.util.List;
import java.util.Random;

/**
 * Random strategy.
 */
public class  RandomStrategy extends  AbstractLBStrategy {

    /**
     * random
     */
    private final Random random        = new Random();

    /**
     * choose node by random
     * @param servers
     * @return
     */
    @Override
    protected Node doChoose(List<Node> servers, Context context) {
        int size = servers.size();
        if (size > 0) {
            // nextInt(size) yields 0 to size-1, for example 0 to 2 for three nodes, so the index
            // is always valid.
            int idx = random.nextInt(size);
            return servers.get(idx);
        }
        return null;
    }

}
