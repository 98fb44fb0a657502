/*
 * One routing step that maps a node list to the nodes suited to a request context.
 */
package com.alipay.sofa.cluster.router.rule;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public interface Rule {
    List<Node> route(List<Node> nodes, Context context);
}
