/*
 * Adapts a plain Rule into an AbstractRule: route delegates to the wrapped rule, and the inherited
 * invoke continues the chain.
 */
package com.alipay.sofa.cluster.router.rule;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public class RuleWrapper {
    public static AbstractRule wrap(final Rule rule){
        return new AbstractRule() {
            @Override
            public List<Node> route(List<Node> nodes, Context context) {
                return rule.route(nodes, context);
            }
        };
    }
}
