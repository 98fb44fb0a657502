/*
 * Route-phase address handler that looks up no addresses itself. On each call it casts the
 * metadata and context to their zone-aware types, chooses the zproxy or VIP handler by name and
 * forwards doHandler to it with the same arguments. The choice rests on whether the service is
 * VIP-only, the LDC switch, whether the call is city-wide, and the matching VIP switch.
 */
package com.alipay.ldc.routehandler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.GuiceSingleton;
import com.alipay.sofa.rpc.hookservice.ZoneAddressContext;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.inject.Key;
import com.google.inject.name.Names;

/**
 * VIP以及zproxy地址系统
 */
public class RPCAlternateHandler implements AddressHandler {

    public static final String RPC_VIP_HANDLER = "VIP/ZPX";

    @Override
    public void preHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {

    }

    @Override
    public boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        return true;
    }

    @Override
    public void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        // These casts throw ClassCastException when the chain runs with a plain SofaAddressContext
        // or ServiceMetadata.
        ZoneAddressContext addressContext = (ZoneAddressContext) context;
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) metadata;
        AddressHandler handler = getAlternateHandler(sofaServiceMetadata, addressContext);
        handler.doHandler(metadata, context, args);
    }

    /**
     * 获取地址获取下一个Handler
     */
    public AddressHandler getAlternateHandler(SofaServiceMetadata metadata,
                                              ZoneAddressContext addressContext) {

        String addressHandler = executeCondition(metadata, addressContext) ? AlternateHandler.ZPROXY_ALTERNATEHANDLER
            : AlternateHandler.VIP_ALTERNATEHANDLER;

        // Read from the global injector on every call, using the named bindings from
        // ReplaceAddressPhaseModule. Guice fails here if no binding exists under that name.
        return GuiceSingleton.getGuice().getInstance(
            Key.get(AddressHandler.class, Names.named(addressHandler)));
    }

    /**
     * 是否走zproxy，否则走VIP
     */
    private boolean executeCondition(SofaServiceMetadata metadata, ZoneAddressContext addressContext) {
        // Worked cases: a VIP-only service, or LDC switch off, gives VIP. A city-wide call with
        // vipSwitch on gives VIP and with it off gives zproxy. Any other call follows
        // cityVipSwitch the same way.
        if (metadata.isVipOnly() || !addressContext.isLdcSwitch()) {
            return false;
        } else {
            if (addressContext.isCityWide()) {
                // 城市内级别，可以主动设置是否走VIP
                return !addressContext.isVipSwitch();
            }
            // 异地级别以下，可通过配置控制是否强制走VIP
            return !addressContext.isCityVipSwitch();
        }
    }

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
}
