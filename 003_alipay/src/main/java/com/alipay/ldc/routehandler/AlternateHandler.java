/*
 * Holds the two binding names for the VIP and zproxy address handlers, plus a zone-aware handle
 * method.
 */
package com.alipay.ldc.routehandler;

import com.alipay.sofa.rpc.hookservice.ZoneAddressContext;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;

public interface AlternateHandler {
    String VIP_ALTERNATEHANDLER = "RPCVipAlternateHandler";
    String ZPROXY_ALTERNATEHANDLER   = "ZproxyAlternateHandler";

    void handle(SofaServiceMetadata metadata, ZoneAddressContext addressContext);
}
