package com.alipay.sofa.rpc.elastic;

import java.util.Map;

/**
 * 单元化统一消息(E-Center)服务对象接口
 *
 */
public interface ElasticService {
    /**
     * RPC单元化统一请求路由
     *
     * @param request
     * @return
     */
    public Object proxyRpc(ElasticRequest request, Map<String, Object> ctx);

    /**
     * 同城消息单元化统一路由
     *
     * @param uniformEvent
     * @return
     */
    public Object proxyMsg(Object uniformEvent, Map<String, Object> ctx);

    /**
     * 异地消息单元化统一路由
     *
     * @param eventLoad
     * @return
     */
    public Object proxyAntq(Object eventLoad, Map<String, Object> ctx);
}
