/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public abstract class AbstractAddressHandler implements AddressHandler {

    @Override
    public void preHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return true;
    }
}
