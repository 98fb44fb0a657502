package com.alipay.sofa.cluster.registry;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

/**
 * Node lists keyed by an arbitrary object; register replaces the key's whole list.
 */
public interface Registry {

    /**
     * get node list by key
     * @param key the key
     * @return the list
     */
    List<Node> get(Object key);

    /**
     * register or update nodes
     *
     * @param key the key
     * @param nodeList
     */
    void register(Object key, List<Node> nodeList);
}
