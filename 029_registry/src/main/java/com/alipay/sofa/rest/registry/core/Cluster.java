package com.alipay.sofa.rest.registry.core;

import com.alipay.sofa.rest.registry.core.node.Node;

import java.util.List;

/**
 * <pre>
 * 集群抽象,标识相互间可以互备,提供同一/相近的功能的服务/机器...节点集群.
 * 比如,基于URL,配置所组合的一组机器节点.
 * 
 * </pre>
 * 
 */
public interface Cluster {

    /**
     * 获取集群包括的所有节点
     * 
     * @return
     */
    List<Node> getNodes();

}
