/*
 * Filters nodes with the subclass's route, then hands the result to the next rule in the chain.
 */
package com.alipay.sofa.rest.registry.rule;

import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

public abstract class AbstractRule implements Rule {


    public List<Node> invoke(List<Node> nodes, RuleChain.InvocationContext context) {
        return context.getRuleChain().proceed(route(nodes, context.getRouteContext()), context);
    }
}
