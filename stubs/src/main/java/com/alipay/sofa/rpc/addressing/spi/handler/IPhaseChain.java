/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/** Runs the address handlers of one call in order. */
public interface IPhaseChain {

    void process(ServiceMetadata metadata, SofaAddressContext context, Object... args);
}
