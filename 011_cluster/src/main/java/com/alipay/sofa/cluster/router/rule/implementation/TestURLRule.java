/*
 * Rule that lets a "test-url" context entry override routing. If the value yields a node, that
 * single node is returned and the remaining rules are skipped. Otherwise the nodes pass unchanged
 * to the next rule.
 */
package com.alipay.sofa.cluster.router.rule.implementation;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.router.rule.AbstractRule;
import com.alipay.sofa.cluster.router.rule.RuleChain;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestURLRule extends AbstractRule implements ClusterConstant {

    private static final Logger logger = LoggerFactory.getLogger(TestURLRule.class);

    /**
     * Overrides invoke rather than route, because skipping later rules requires deciding whether
     * proceed is called at all.
     */
    @Override
    public List<Node> invoke(List<Node> nodes, RuleChain.InvocationContext context) {
        Node vipNode = getTestURLNode(context.getRouteContext());
        if (vipNode != null) {
            return Lists.newArrayList(vipNode);
        }
        return context.getRuleChain().proceed(route(nodes, context.getRouteContext()), context);
    }

    public Node getTestURLNode(Context context) {
        // The cast throws ClassCastException if the entry is present but not a String. A malformed
        // URL is only logged and gives null, so routing goes on normally.
        String testURL = (String) context.get("test-url");
        Node vipNode = null;
        try {
            vipNode = Node.fromURL(testURL);
        } catch (MalformedURLException e) {
            logger.warn("'test-url'" + testURL + " is malformed url!It does not work!", e);
        }
        return vipNode;
    }

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        return nodes;
    }
}
