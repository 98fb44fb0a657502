/*
 * Implements every ElasticService proxy entry point by returning null, whatever the request,
 * event, load object or context map, and ElasticProcesser.pub publishes an instance of it.
 */
package com.alipay.sofa.rpc.elastic.impl;

import com.alipay.sofa.rpc.elastic.ElasticRequest;
import com.alipay.sofa.rpc.elastic.ElasticService;

import java.util.Map;

/**
 * ElasticService
 *
 */
public class ElasticServiceImpl implements ElasticService {

    @Override
    public Object proxyRpc(ElasticRequest request, Map<String, Object> context) {
        return null;
    }

    @Override
    public Object proxyMsg(Object uniformEvent, Map<String, Object> context) {
        return null;
    }

    @Override
    public Object proxyAntq(Object loadObject, Map<String, Object> context) {
        return null;
    }

}
