/*
 * Contract for narrowing a candidate node list for one request and for replacing the routing
 * rules.
 */
package com.alipay.sofa.cluster.router;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.router.rule.Rule;

import java.util.List;

public interface Router {
    List<Node> route(List<Node> nodes, Context context);

    void setRules(List<Rule> rules);
}
