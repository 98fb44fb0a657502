/*
 * A routing step that narrows a list of nodes using values from a context.
 */
package com.alipay.sofa.rest.registry.rule;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

public interface Rule {

    List<Node> route(List<Node> nodes, Context context);
}
