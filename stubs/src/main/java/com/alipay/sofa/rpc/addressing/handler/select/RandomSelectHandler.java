/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler.select;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/** Keeps one of the picked addresses of the protocol the call goes over (or of none named), at random. */
public class RandomSelectHandler extends AbstractAddressHandler {

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return !context.getAddresses().isEmpty();
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        String scheme = metadata.getImporters().containsKey("XFIRE") ? "xfire://" : "tr://";
        List<AddressInfo> addresses = new ArrayList<AddressInfo>();
        for (AddressInfo address : context.getAddresses()) {
            String protocolUrl = String.valueOf(address.getProtocolUrl());
            if (!protocolUrl.contains("://") || protocolUrl.startsWith(scheme)) {
                addresses.add(address);
            }
        }
        if (addresses.isEmpty()) {
            context.getAddresses().clear();
        } else {
            context.clearAndAddAddress(addresses.get(ThreadLocalRandom.current().nextInt(addresses.size())));
        }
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
