/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/** The test URL of the reference, when it has one. */
public class TestURLRouteHandler extends AbstractAddressHandler {

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return metadata.getTestUrl() != null && !metadata.getTestUrl().trim().isEmpty();
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        AddressUtil.rpcHandlerTraceLog("TEST");
        context.clearAndAddAddress(AddressUtil.parseUrl2AddressInfo(metadata.getTestUrl()));
    }

    @Override
    public int getOrder() {
        return 10;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public String getName() {
        return "testUrlRoute";
    }
}
