/*
 * Narrows a node list for one call using the given context; load balancing then picks from the
 * result.
 */
package com.alipay.sofa.rest.registry.router;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.rule.Rule;

import java.util.List;

/**
 * @description: 路由
 * 路由后的服务，再进行负载均衡
 */
public interface Router {

    List<Node> route(List<Node> nodes, Context context);

    void setRules(List<Rule> rules);

}
