/*
 * Rule chain that runs its rules by index, with each rule's invoke calling back into proceed to
 * advance.
 */
package com.alipay.sofa.cluster.router.rule;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

public class DefaultRuleChain implements RuleChain {

    private List<AbstractRule> rules;

    public void setRules(List<AbstractRule> rules) {
        this.rules = rules;
    }

    @Override
    public List<Node> proceed(List<Node> nodes, RuleChain.InvocationContext context) {
        List<Node> result = nodes;
        // When no rules are set, or the index has passed the last rule, the nodes come back as
        // they are. With two rules, for example, the third proceed call ends the chain.
        if (rules != null && rules.size() > 0 && context.currentIdx < rules.size()) {
            AbstractRule rule = rules.get(context.currentIdx);
            context.currentIdx++;
            result = rule.invoke(nodes, context);
        }
        return result;
    }
}
