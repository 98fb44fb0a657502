/*
 * When the context's local_first value reads as true in any letter case, narrows the nodes to the
 * first one whose IP matches this host's address.
 */
package com.alipay.sofa.rest.registry.rule.implementation;

import com.alipay.sofa.rest.registry.common.utils.NetworkUtil;
import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.rule.AbstractRule;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.List;

public class LocalFirstRule extends AbstractRule {

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        Object localFirstObj = context.get("local_first");
        // The value is compared through toString, so Boolean.TRUE and the string "TRUE" both
        // enable it; a null or empty node list skips the lookup.
        if (localFirstObj != null && Boolean.TRUE.toString().equalsIgnoreCase(localFirstObj.toString()) && nodes != null
                && !nodes.isEmpty()) {
            // The local address is resolved once per call, before scanning.
            String localIp = NetworkUtil.getLocalAddress().getHostAddress();
            for (Node node : nodes) {
                String ip = node.getIp();
                // The first node whose IP is the local address is returned alone; otherwise
                // the list is unchanged.
                if (!Strings.isNullOrEmpty(ip) && ip.equals(localIp)) {
                    return Lists.newArrayList(node);
                }
            }
        }
        return nodes;
    }
}
