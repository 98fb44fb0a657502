package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.core.node.Node;

import java.util.List;

/**
 * 抽象集群
 *
 */
public interface Cluster {

    /**
     * 根据应用程序的标识返回集群中的服务列表,这里返回的是最原始的服务列表,尚未根据规则进行筛选
     *
     * @return
     */
    List<Node> getNodes();

}
