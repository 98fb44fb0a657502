/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler.route;

import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/** The addresses of the service as the registries know them, unless the reference names its target. */
public class ConfigServerRouteHandler extends AbstractAddressHandler {

    @Inject(optional = true)
    protected AddressService addressService;

    /** A target URL set on the reference wins; returns whether it did. */
    protected boolean doTargetUrl(ServiceMetadata metadata, SofaAddressContext context,
                                  Object... args) {
        String target = metadata.getProperty("targetUrl");
        if (target == null || target.trim().isEmpty()) {
            return false;
        }
        context.clearAndAddAddresses(AddressUtil.parseUrlList2AddressInfos(java.util.Arrays
            .asList(target.split(","))));
        return true;
    }

    /** The router of the registry would filter here; every address is kept. */
    protected List<AddressInfo> doSofaRouterRoute(List<AddressInfo> addresses) {
        return addresses;
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        if (doTargetUrl(metadata, context, args) || addressService == null) {
            return;
        }
        List<AddressInfo> addresses = new ArrayList<AddressInfo>();
        // the registry names each address's protocol; keep those of the protocol imported over
        String scheme = metadata.getImporters().containsKey("XFIRE") ? "xfire://" : "tr://";
        for (AddressInfo address : addressService.getServiceAddresses((String) args[0])) {
            String protocolUrl = String.valueOf(address.getProtocolUrl());
            if (!protocolUrl.contains("://") || protocolUrl.startsWith(scheme)) {
                addresses.add(address);
            }
        }
        if (!addresses.isEmpty()) {
            context.clearAndAddAddresses(doSofaRouterRoute(addresses));
        }
    }

    @Override
    public int getOrder() {
        return 20;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public String getName() {
        return "configServerRoute";
    }
}
