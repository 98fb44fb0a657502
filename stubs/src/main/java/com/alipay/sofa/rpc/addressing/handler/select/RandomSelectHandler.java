/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler.select;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.concurrent.ThreadLocalRandom;

/** Keeps one of the picked addresses, at random. */
public class RandomSelectHandler extends AbstractAddressHandler {

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return context.getAddresses().size() > 1;
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        int index = ThreadLocalRandom.current().nextInt(context.getAddresses().size());
        context.clearAndAddAddress(context.getAddresses().get(index));
    }

    @Override
    public int getOrder() {
        return 100;
    }

    @Override
    public String getPhase() {
        return "select";
    }

    @Override
    public String getName() {
        return "randomSelect";
    }
}
