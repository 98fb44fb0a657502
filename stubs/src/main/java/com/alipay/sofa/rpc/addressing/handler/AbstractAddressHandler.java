/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public abstract class AbstractAddressHandler implements AddressHandler {

    @Override
    public void preHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return true;
    }

    /** The address of a URL; the context takes the URL's app_name as target app ("-" without one). */
    protected AddressInfo setToAppName(String url, SofaAddressContext context) {
        AddressInfo info = AddressUtil.parseUrl2AddressInfo(url);
        String appName = AddressUtil.getAppNameFromAddressInfos(java.util.Collections
            .singletonList(info));
        context.setToAppName(appName == null ? "-" : appName);
        return info;
    }
}
