/*
 * Builds the ZoneAddressContext that DsrRegistryRouter uses for zone routing. The app name is
 * always copied from the consumer config. In zone mode a uid is looked for: normal calls take it
 * from the LDC route id, and generic calls take it from an AlipayGenericContext among the
 * arguments. Only a non-blank uid points the context at a zone. In that case the zone client
 * resolves uid and app name to a zone name, and the LDC switch and uid are set along with it.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.sofa.rpc.api.AlipayGenericContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.api.ldc.LdcRouteJudgeResult;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ldc.LdcProviderManager;
import com.alipay.sofa.rpc.ldc.common.ZoneAddressContext;
import com.alipay.zoneclient.api.EnterpriseZoneClientHolder;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

/**
 * 加载配置并处理上下文
 * 
 */
public class SimpleContextProcessor {

    /**
     * 创建目的IP的上下文
     *
     * @param request        请求
     * @param consumerConfig 服务消费者配置
     * @return 目标地址
     */
    public static ZoneAddressContext createAddressContext(SofaRequest request,
                                                          ConsumerConfig consumerConfig) {
        ZoneAddressContext context = new ZoneAddressContext();
        String appName = consumerConfig.getAppName();
        context.setAppName(appName);
        // appName需从传入的consumerConfig里去拿
        String uid = null;
        // Outside zone mode uid stays null, so the context carries only the app name.
        if (EnterpriseZoneClientHolder.isZoneMode()) {
            // 先拿routeId
            if (!consumerConfig.isGeneric()) {
                ZoneRouteParserContext routeContext = getRouteContext(request, consumerConfig);
                uid = routeContext.getUid();
            } else {
                GenericContext genericContext = getGenericContext(request);
                // The exact-class check means the empty context, or any subclass of
                // AlipayGenericContext, yields no uid.
                if (genericContext != null && genericContext.getClass() == AlipayGenericContext.class) {
                    AlipayGenericContext alipayGenericContext = (AlipayGenericContext) genericContext;
                    if (StringUtils.isNotBlank(alipayGenericContext.getUid())) {
                        uid = alipayGenericContext.getUid();
                    }
                }
            }
        }
        // 如果取到routeId, 设置最终的targetZone和uid
        if (StringUtils.isNotBlank(uid)) {
            // Example: a uid that resolves to zone Z sets target zone Z and turns the LDC switch
            // on, which makes the router fetch only Z's group.
            String targetZone = EnterpriseZoneClientHolder.getZoneInfByUid(uid, appName)
                .getZoneName();
            context.setTargetZone(targetZone);
            context.setLdcSwitch(true);
            context.setUid(uid);
        }
        return context;
    }

    /**
     * 获取routeId
     *
     * @param sofaRequest    请求
     * @param consumerConfig 服务消费者配置
     * @return 带有routeId的上下文
     */
    private static ZoneRouteParserContext getRouteContext(SofaRequest sofaRequest,
                                                          ConsumerConfig consumerConfig) {
        ZoneRouteParserContext zoneRouteParserContext = new ZoneRouteParserContext();
        LdcRouteJudgeResult ldcRouteJudgeResult = LdcProviderManager.getInstance()
            .extractRouteId(consumerConfig, sofaRequest);
        // A failed extraction or a blank route id leaves the uid unset, so createAddressContext
        // skips the zone lookup.
        if (ldcRouteJudgeResult.isSuccess()
            && StringUtils.isNotBlank(ldcRouteJudgeResult.getRouteId())) {
            zoneRouteParserContext.setUid(ldcRouteJudgeResult.getRouteId());
        }
        return zoneRouteParserContext;
    }

    /**
     * 按泛化调用的参数个数取出GenericContext
     */
    private static GenericContext getGenericContext(SofaRequest sofaRequest) {
        // Picked by argument count: three gives the empty context, four gives the fourth argument
        // when it is a GenericContext (else the empty one), and any other count casts the fifth
        // argument.
        Object[] genericArgs = sofaRequest.getMethodArgs();
        if (genericArgs.length == 3) {
            return GenericContext.EMPTY_GENERIC_CONTEXT;
        } else if (genericArgs.length == 4) {
            if (genericArgs[3] instanceof GenericContext) {
                return (GenericContext) genericArgs[3];
            } else {
                return GenericContext.EMPTY_GENERIC_CONTEXT;
            }
        } else {
            return (GenericContext) genericArgs[4];
        }
    }

}
