/*
 * Base class for chained rules: invoke applies this rule's route and then hands the result to the
 * chain's next rule.
 */
package com.alipay.sofa.cluster.router.rule;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public abstract class AbstractRule implements Rule {

    public List<Node> invoke(List<Node> nodes, RuleChain.InvocationContext context) {
        return context.getRuleChain().proceed(route(nodes, context.getRouteContext()), context);
    }
}
