package com.alipay.sofa.cluster.router.rule.implementation;

import com.alipay.sofa.cluster.common.utils.NetworkUtil;
import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.router.rule.AbstractRule;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class LocalFirstRule extends AbstractRule {
    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        // Applies only when local_first is "true", ignoring case. It returns the first node whose
        // ip is the local address, or all nodes if none matches.
        Object localFirstObj = context.get("local_first");
        if (localFirstObj != null && Boolean.TRUE.toString()
            .equalsIgnoreCase(localFirstObj.toString()) && nodes != null && !nodes.isEmpty()) {
            String localIp = NetworkUtil.getLocalAddress().getHostAddress();
            for (Node node : nodes) {
                String ip = node.getIp();
                if (!Strings.isNullOrEmpty(ip) && ip.equals(localIp)) {
                    return Lists.newArrayList(node);
                }
            }

        }
        return nodes;
    }
}
