/*
 * Contract for a rule chain plus InvocationContext, the per-call state that carries the route
 * context and the index of the next rule.
 */
package com.alipay.sofa.cluster.router.rule;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public interface RuleChain {

    void setRules(List<AbstractRule> rule);

    List<Node> proceed(List<Node> nodes, RuleChain.InvocationContext context);

    class InvocationContext {
        private Context routeContext;
        private RuleChain ruleChain;

        public InvocationContext(RuleChain ruleChain) {
            this.ruleChain = ruleChain;
        }

        /**
         * Package-private so DefaultRuleChain can advance it. It starts at 0 and only increases,
         * so one context drives a single pass through the chain.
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
