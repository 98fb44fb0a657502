/*
 * Replaces the candidate list with a single node built from the context's vip URL, falling back to
 * the incoming nodes when no node results. It must be wrapped, as by RuleWrapper, before a chain
 * can hold it.
 */
package com.alipay.sofa.rest.registry.rule.implementation;

import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.rule.Rule;
import com.google.common.collect.Lists;

import java.net.MalformedURLException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VipFirstRule  implements Rule, ClusterConstant {
    private static final Logger logger = LoggerFactory.getLogger(VipFirstRule.class);
    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        String vip=(String) context.get("vip");
        Node vipNode=null;
        try {
            vipNode=Node.fromURL(vip);
        } catch (MalformedURLException e) {
            // A malformed vip is logged and ignored, leaving the nodes unchanged.
            logger.warn("'VIP[target-url]'" + vip + " is malformed url!It does not work1",
                    e);
        }
        if(vipNode!=null){
            return Lists.newArrayList(vipNode);
        }
        return nodes;
    }
}
