/*
 * Adapts a plain Rule into an AbstractRule so a chain can hold it, delegating route to the wrapped
 * rule.
 */
package com.alipay.sofa.rest.registry.rule;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

public class RuleWrapper {
    public static AbstractRule wrap(Rule rule) {
        return new AbstractRule() {
            @Override
            public List<Node> route(List<Node> nodes, Context context) {
                return rule.route(nodes, context);
            }
        };
    }
}
