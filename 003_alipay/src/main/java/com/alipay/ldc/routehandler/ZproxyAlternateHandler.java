/*
 * Route-phase handler for the zproxy path. It uses the service's first importer key as its unique
 * name and asks ZproxyAddressManager for addresses under the lower-cased name. On success it
 * replaces the context's addresses and records the callee app name. It also stores the target zone
 * and assembled VIP URL in the current RPC log context for tracing. After three misses it logs a
 * warning and leaves the context's addresses as they were.
 */
package com.alipay.ldc.routehandler;

import com.alibaba.common.lang.StringUtil;
import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.addressing.util.AddressUtil;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.hookservice.ZoneAddressContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.VipAdressProcess;
import com.alipay.zoneclient.listener.ZproxyAddressManager;

import java.util.List;

public class ZproxyAlternateHandler implements AddressHandler {

    private static final Log LOGGER = LogFactory.getLog(ZproxyAlternateHandler.class);

    private static final int RETRY_TIMES = 3;

    public static final String RPC_ZPROXY_HANDLER = "ZPX";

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
        return RPC_ZPROXY_HANDLER;
    }

    @Override
    public void preHandler(ServiceMetadata metadata, SofaAddressContext addressContext,
                           Object... args) {

    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext addressContext,
                               Object... args) {
        return true;
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext addressContext,
                          Object... args) {
        AddressUtil.rpcHandlerTraceLog(RPC_ZPROXY_HANDLER);
        List<AddressInfo> targetURLs = null;
        int retry = 0;
        // Retries run back to back with no delay; a null from the manager and an empty parsed list
        // both count as a miss.
        while ((targetURLs == null || targetURLs.size() == 0) && retry < RETRY_TIMES) {
            // The importers map must not be empty, or next() throws NoSuchElementException. Which
            // key counts as first follows the map's iteration order.
            String unqiueName = (String) metadata.getImporters().keySet().iterator().next();
            List<String> addresses = ZproxyAddressManager.getInstance().getAddress(
                unqiueName.toLowerCase());
            if (addresses != null) {
                targetURLs = AddressUtil.parseUrlList2AddressInfos(addresses);
            }

            if (targetURLs != null && targetURLs.size() > 0) {
                addressContext.clearAndAddAddresses(targetURLs);
                String toAppName = AddressUtil.getAppNameFromAddressInfos(targetURLs);
                addressContext.setToAppName(toAppName);

                //为了方便排查问题加上VIP 地址
                setVIPtoZproxy(metadata, addressContext);
                break;
            } else {
                retry++;
            }
        }
        // Reached with nothing found after all three attempts; the warning names the lower-cased
        // unique name looked up.
        if (targetURLs == null || targetURLs.size() == 0) {
            LOGGER.w(AlipayLogCodes.WARN_LDC_ZPROXY_URL_EMPTY, ((String) metadata.getImporters().keySet()
                .iterator().next()).toLowerCase());
        }
    }

    private void setVIPtoZproxy(ServiceMetadata metadata, SofaAddressContext addressContext) {
        RpcLogContext logContext = (RpcLogContext) TracerFactory.getRpcTracer().getLogContext();
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) metadata;
        ZoneAddressContext context = (ZoneAddressContext) addressContext;
        // Without a current log context nothing is recorded. With a blank VIP URL only the target
        // zone is set.
        if (null != logContext) {
            logContext.setTargetZone(context.getTargetZone());

            String targetURL = sofaServiceMetadata.getVipUrl();
            if (StringUtil.isNotBlank(targetURL)) {
                targetURL = VipAdressProcess.getInstance().assemblyVip(
                    sofaServiceMetadata.getUniqueName(), targetURL, context.getTargetZone(),
                    sofaServiceMetadata.getAppName(), sofaServiceMetadata.isVipEnforce());
                logContext.setZproxyVip(targetURL);
            }
        }

    }

}
