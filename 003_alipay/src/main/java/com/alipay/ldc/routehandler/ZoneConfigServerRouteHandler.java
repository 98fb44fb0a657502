/*
 * Config-server route handler for services that are not VIP-only. It fetches addresses by service
 * name, limited to the target zone when the LDC switch is on. The service's own address filter and
 * then the parent's router step run over that list. The context's addresses are replaced only by a
 * non-empty result; otherwise whatever earlier handlers set stays in place.
 */
package com.alipay.ldc.routehandler;

import com.alipay.sofa.rpc.addressing.handler.route.ConfigServerRouteHandler;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.hookservice.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.service.api.route.RouteAddressFilterType;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import java.util.List;

public class ZoneConfigServerRouteHandler extends ConfigServerRouteHandler {

    @Inject
    private AddressService addressService;

    private static final int RETRY_TIMES = 3;

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext addressContext,
                               Object... args) {
        SofaServiceMetadata sofametadata = (SofaServiceMetadata) metadata;
        return !sofametadata.isVipOnly();
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext addressContext,
                          Object... args) {

        // When the parent's target-URL step returns true, the call is already resolved and no
        // lookup is done.
        if (super.doTargetUrl(metadata, addressContext, args)) {
            return;
        }

        List<AddressInfo> targetURLs = doAlipayConfigServerRoute(metadata, addressContext, args);

        targetURLs = super.doSofaRouterRoute(targetURLs);

        if (targetURLs != null && !targetURLs.isEmpty()) {
            //采取替换策略替换掉addresshandler的地址
            addressContext.clearAndAddAddresses(targetURLs);
            return;
        }
    }

    protected List<AddressInfo> doAlipayConfigServerRoute(ServiceMetadata metadata,
                                                        SofaAddressContext addressContext,
                                                        Object... args) {

        AddressUtil.rpcHandlerTraceLog("CFS");

        ZoneAddressContext context = (ZoneAddressContext) addressContext;

        List<AddressInfo> targetURLs = null;
        String targetZone = "";
        // With LDC on, an empty target zone throws at once rather than falling back to a zone-less
        // lookup. With LDC off, targetZone stays "" and the unzoned lookup is used.
        if (context.isLdcSwitch()) {
            if (Strings.isNullOrEmpty(context.getTargetZone())) {
                throw new RuntimeException(AlipayLogCodes
                    .getLog(AlipayLogCodes.ERROR_LDC_TARGET_ZONE_EMPTY));
            }
            targetZone = context.getTargetZone();
        }

        // Positional arguments: index 0 is the service name, 1 the method name and 3 the call's
        // argument values; index 2 is not read. Fewer than four entries, or other types, throw
        // here.
        String serviceName = (String) args[0];
        String methodName = (String) args[1];
        Object[] argsvalue = (Object[]) args[3];
        context.setServiceName(serviceName);
        int retry = 0;
        // Up to RETRY_TIMES (3) lookups run back to back with no delay, and a null or empty result
        // counts as a miss. Example: empty, empty, then a list succeeds on the third try. Three
        // misses return the last null or empty value.
        while ((targetURLs == null || targetURLs.isEmpty()) && retry < RETRY_TIMES) {
            targetURLs = Strings.isNullOrEmpty(targetZone) ? addressService
                .getServiceAddresses(serviceName) : addressService.getServiceAddressesByZone(
                serviceName, targetZone);

            if (targetURLs != null && !targetURLs.isEmpty()) {
                if (metadata instanceof SofaServiceMetadata) {
                    // The filter only runs on a non-empty list, and it returns its input when it
                    // yields nothing, so the list stays non-empty.
                    targetURLs = RouteAddressFilterProcessor.addressFilterProcess(
                        (SofaServiceMetadata) metadata, targetURLs, targetZone, serviceName,
                        methodName, argsvalue, RouteAddressFilterType.CONFIGSERVER);
                }
                // The callee app name is stored only on success, for later handlers such as the
                // VIP one, which appends it as app_name.
                String toAppName = AddressUtil.getAppNameFromAddressInfos(targetURLs);
                context.setToAppName(toAppName);
                break;
            } else {
                retry++;
                continue;
            }
        }

        return targetURLs;
    }

}
