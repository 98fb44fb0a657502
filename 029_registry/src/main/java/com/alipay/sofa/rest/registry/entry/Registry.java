/*
 * Read and update a per-key map of zone names to node lists.
 */
package com.alipay.sofa.rest.registry.entry;

import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;
import java.util.Map;

public interface Registry {

    public List<Node> get(Object key);

    public void register(Object key, Map<String, List<Node>> zoneNodes);
}
