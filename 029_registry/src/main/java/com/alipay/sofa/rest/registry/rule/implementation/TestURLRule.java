/*
 * Short-circuits the chain when the context yields a test-url node: that node alone is returned
 * and later rules never run.
 */
package com.alipay.sofa.rest.registry.rule.implementation;

import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.rule.AbstractRule;
import com.alipay.sofa.rest.registry.rule.RuleChain;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestURLRule extends AbstractRule implements ClusterConstant {
    private static final Logger logger = LoggerFactory.getLogger(TestURLRule.class);

    @Override
    public List<Node> invoke(List<Node> nodes, RuleChain.InvocationContext context) {
        // Overrides invoke rather than route because only invoke can skip the rest of the chain.
        Node vipNode = getTestURLNode(context.getRouteContext());
        if (vipNode != null) {
            return Lists.newArrayList(vipNode);
        }
        return context.getRuleChain().proceed(route(nodes, context.getRouteContext()), context);
    }

    public Node getTestURLNode(Context context) {
        // The cast assumes the test-url value is a String; any other type throws
        // ClassCastException.
        String testURL = (String) context.get("test-url");
        Node vipNode = null;
        try {
            vipNode = Node.fromURL(testURL);
        } catch (MalformedURLException e) {
            // A malformed URL is only logged; null is returned and the chain continues.
            logger.warn("'test-url'" + testURL + " is malformed url!It does not work!", e);
        }
        return vipNode;
    }

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        return nodes;
    }
}
