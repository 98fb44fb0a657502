/*
 * Receives a forwarded message event and its context map, replying through the given writer.
 */
package com.alipay.sofa.rpc.elastic;

import java.util.Map;

public interface ElasticMsgHandler {

    public void handleMsg(Object uniformEvent, ElasticAsyncWriter out, Map<String, Object> ctx);
}
