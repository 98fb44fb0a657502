/*
 * Filters candidate nodes through an optional rule chain before load balancing. When Guice
 * supplies a RuleChain, the setter also installs the local-first and VIP-first rules in that order
 * and adapts any rule that is not an AbstractRule through RuleWrapper. Without a chain, route only
 * checks that nodes exist and returns them unchanged.
 */
package com.alipay.sofa.rest.registry.router;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.rule.AbstractRule;
import com.alipay.sofa.rest.registry.rule.Rule;
import com.alipay.sofa.rest.registry.rule.RuleChain;
import com.alipay.sofa.rest.registry.rule.RuleWrapper;
import com.alipay.sofa.rest.registry.rule.implementation.LocalFirstRule;
import com.alipay.sofa.rest.registry.rule.implementation.VipFirstRule;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * @description: 基础的路由处理：
 * 外挂规则链处理（本地优先、VIP优先）
 */
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseRouter implements Router {

    private static final Logger logger = LoggerFactory.getLogger(BaseRouter.class);

    /**
     * Stays null when no RuleChain binding exists, because injection is optional; both route and
     * setRules check for that.
     */
    private RuleChain           ruleChain;

    @Inject(optional = true)
    public void setRuleChain(RuleChain ruleChain) {
        this.ruleChain = ruleChain;

        // Must run after the field is set, since setRules does nothing while ruleChain is null.
        setRules(Lists.newArrayList(new Rule[] { new LocalFirstRule(), new VipFirstRule() }));
    }

    /**
     * 路由过程：有规则链时经规则链过滤，
     * 否则要求节点非空并原样返回
     */
    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        if (ruleChain != null) {
            return ruleChain.proceed(
                nodes,
                new RuleChain.InvocationContext(ruleChain).setRouteContext(context));
        }
        // Throws IllegalArgumentException for a null or empty list; the chain path returns its
        // result without this check.
        Preconditions.checkArgument(nodes != null && nodes.size() > 0,
            "Empty nodes after Router!");
        return nodes;
    }

    @Override
    public void setRules(List<Rule> rules) {
        if (ruleChain != null) {
            List<AbstractRule> ruleList = new ArrayList<AbstractRule>();
            for (Rule rule : rules) {
                logger.info("add route rule :" + rule);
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
