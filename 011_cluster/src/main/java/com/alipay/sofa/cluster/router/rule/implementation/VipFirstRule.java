/*
 * Plain Rule that routes to the single node built from the context's "vip" entry, or returns the
 * nodes unchanged when no node results. Because it is not an AbstractRule, BaseRouter wraps it, so
 * later rules still run on its output.
 */
package com.alipay.sofa.cluster.router.rule.implementation;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.router.rule.Rule;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VipFirstRule implements Rule, ClusterConstant {

    private static final Logger logger = LoggerFactory.getLogger(VipFirstRule.class);

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        String vip = (String) context.get("vip");
        Node vipNode = null;
        try {
            // A malformed URL is logged and leaves vipNode null, so the original nodes are
            // returned.
            vipNode = Node.fromURL(vip);
        } catch (MalformedURLException e) {
            logger.warn("'VIP[target-url]'" + vip + " is malformed url!It does not work1",
                e);
        }
        if (vipNode != null) {
            return Lists.newArrayList(vipNode);
        }
        return nodes;
    }
}
