/*
 * Resolves one VIP address for the call. It takes the service's VIP URL and assembles it for the
 * target zone and app. It then tries to resolve that through the antvip process and makes sure an
 * app_name parameter is present. Finally it replaces every address in the context with this single
 * one. When the service has no VIP URL, nothing is traced and the context keeps its addresses.
 */
package com.alipay.ldc.routehandler;

import com.alipay.antvip.client.VipResolvedResult;
import com.alipay.sofa.rpc.addressing.handler.AbstractAddressHandler;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.hookservice.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.VipAdressProcess;
import com.google.common.base.Strings;

public class RPCVipAlternateHandler extends AbstractAddressHandler {


    private static final Log LOGGER = LogFactory.getLog(RPCVipAlternateHandler.class);

    /**
     * Trace tag written when this path runs; it is swapped for the ANTVIP tag once antvip
     * resolution yields a URL.
     */
    public static final String RPC_VIP_HANDLER = "VIP";

    public static final String RPC_ANTVIP_HANDLER = "ANTVIP";


    @Override
    public int getOrder() {
        return Integer.MIN_VALUE;
    }

    @Override
    public String getPhase() {
        return "route";
    }

    @Override
    public String getName() {
        return RPC_VIP_HANDLER;
    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext addressContext,
                               Object... args) {
        return true;
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext addressContext,
                          Object... args) {

        ZoneAddressContext context = (ZoneAddressContext) addressContext;
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) metadata;
        String targetURL = sofaServiceMetadata.getVipUrl();

        if (!Strings.isNullOrEmpty(targetURL)) {
            AddressUtil.rpcHandlerTraceLog(RPC_VIP_HANDLER);
            targetURL = VipAdressProcess.getInstance().assemblyVip(
                sofaServiceMetadata.getUniqueName(), targetURL, context.getTargetZone(),
                metadata.getAppName(), sofaServiceMetadata.isVipEnforce());

            // The assembled URL is kept when the result is null, unresolved or carries an empty
            // URL.
            VipResolvedResult result = VipAdressProcess.getInstance().antvipProcess(targetURL);
            if (result != null && result.isResolved()) {
                String url = result.getResolvedUrl();
                if (!Strings.isNullOrEmpty(url)) {
                    AddressUtil.replaceRpcHandlerTraceLog(RPC_VIP_HANDLER, RPC_ANTVIP_HANDLER);
                    targetURL = url;
                }
            }
            // The AddressInfo built here is used as is unless an app_name parameter is appended
            // below.
            AddressInfo addressInfo = setToAppName(targetURL, addressContext);
            // Example: toAppName "foo" and URL "h:1?k=v" become "h:1?k=v&app_name=foo", while
            // "h:1" becomes "h:1?app_name=foo". This is skipped when the name is "-" or the URL
            // already has app_name. The URL is then parsed again so the address matches the final
            // URL.
            if (!"-".equals(addressContext.getToAppName()) && !targetURL.contains("app_name=")) {
                if (targetURL.contains("?")) {
                    targetURL += "&app_name="+addressContext.getToAppName();
                } else {
                    targetURL += "?app_name="+addressContext.getToAppName();
                }
                addressInfo = AddressUtil.parseUrl2AddressInfo(targetURL);
            }
            // Drops whatever earlier handlers put in the context, leaving only this VIP address.
            context.clearAndAddAddress(addressInfo);
            LOGGER.d(AlipayLogCodes.DEBUG_LDC_VIP_HANDLE, targetURL);
        }
    }
}
