/*
 * Default Router. When a RuleChain is injected, route passes the node list through the chain's
 * rules in order, and injecting it also installs LocalFirstRule and then VipFirstRule as the
 * chain's rules. Without a chain, route only checks that the list is non-empty and returns it
 * unchanged. setRules turns plain Rule objects into AbstractRule through RuleWrapper so the chain
 * can call invoke on each.
 */
package com.alipay.sofa.cluster.router;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.router.rule.AbstractRule;
import com.alipay.sofa.cluster.router.rule.Rule;
import com.alipay.sofa.cluster.router.rule.RuleChain;
import com.alipay.sofa.cluster.router.rule.RuleWrapper;
import com.alipay.sofa.cluster.router.rule.implementation.LocalFirstRule;
import com.alipay.sofa.cluster.router.rule.implementation.VipFirstRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRouter implements Router {
    private static final Logger logger = LoggerFactory.getLogger(BaseRouter.class);
    private RuleChain           ruleChain;

    /**
     * With no RuleChain binding this setter is never called, ruleChain stays null and route takes
     * the pass-through branch. The default rules must be set after the field is assigned, because
     * setRules does nothing while ruleChain is null.
     */
    @Inject(optional = true)
    public void setRuleChain(RuleChain ruleChain) {
        this.ruleChain = ruleChain;
        setRules(Lists.<Rule> newArrayList(new LocalFirstRule(), new VipFirstRule()));
    }

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        if (ruleChain != null) {
            // Each call builds a new InvocationContext whose index starts at 0, so every route
            // call walks the chain from the first rule.
            return ruleChain.proceed(nodes,
                new RuleChain.InvocationContext(ruleChain).setRouteContext(context));
        } else {
            // Only the chain-less branch rejects input: a null or empty list throws
            // IllegalArgumentException here.
            Preconditions.checkArgument(nodes != null && nodes.size() > 0,
                "Empty nodes after Router!");
            return nodes;
        }
    }

    @Override
    public void setRules(List<Rule> rules) {
        // Without a chain the given rules are ignored.
        if (ruleChain != null) {
            List<AbstractRule> ruleList = new ArrayList<AbstractRule>();
            for (Rule rule : rules) {
                logger.info("add route rule :" + rule);
                // AbstractRule instances keep their own invoke, such as TestURLRule's early
                // return. Other Rule types are wrapped so the inherited invoke forwards to the
                // next rule.
                if (rule instanceof AbstractRule) {
                    ruleList.add((AbstractRule) rule);
                } else {
                    ruleList.add(RuleWrapper.wrap(rule));
                }
            }
            ruleChain.setRules(ruleList);
        }
    }
}
