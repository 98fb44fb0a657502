/*
 * Receives a forwarded AntQ event and its context map, replying through the given writer.
 */
package com.alipay.sofa.rpc.elastic;

import java.util.Map;

public interface ElasticAntQHandler {
    public void handleAntq(Object eventLoad, ElasticAsyncWriter writer, Map<String, Object> ctx);
}
