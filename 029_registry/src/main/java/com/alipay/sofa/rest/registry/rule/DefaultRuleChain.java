/*
 * Applies its rules in list order via the context's index.
 */
package com.alipay.sofa.rest.registry.rule;

import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

public class DefaultRuleChain implements RuleChain {
    private List<AbstractRule> rules;


    @Override
    public void setRules(List<AbstractRule> rules) {
        this.rules = rules;
    }

    @Override
    public List<Node> proceed(List<Node> nodes, InvocationContext context) {
        List<Node> result = nodes;
        // An empty or exhausted chain returns the input nodes unchanged.
        if (rules != null && rules.size() > 0 && context.currentIdx < rules.size()) {
            AbstractRule rule = rules.get(context.currentIdx);
            // Advancing before invoke lets the rule's own proceed call reach the next rule instead
            // of itself.
            context.currentIdx++;
            result = rule.invoke(nodes, context);
        }
        return result;
    }
}
