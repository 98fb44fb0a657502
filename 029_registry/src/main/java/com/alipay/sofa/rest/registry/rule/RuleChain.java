/*
 * Defines the chain contract and the per-call state it walks: the invocation context carries the
 * route context, the owning chain, and the index of the next rule.
 */
package com.alipay.sofa.rest.registry.rule;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

public interface RuleChain {
    void setRules(List<AbstractRule> rules);

    List<Node> proceed(List<Node> nodes, InvocationContext context);

    class InvocationContext {
        private Context routeContext;
        private RuleChain ruleChain;

        public InvocationContext(RuleChain ruleChain) {
            this.ruleChain = ruleChain;
        }

        /**
         * Starts at zero and only grows, so a reused context would skip rules already run.
         */
        int currentIdx = 0;

        public RuleChain getRuleChain() {
            return ruleChain;
        }

        public Context getRouteContext() {
            return routeContext;
        }

        public InvocationContext setRouteContext(Context routeContext) {
            this.routeContext = routeContext;
            return this;
        }

    }
}
