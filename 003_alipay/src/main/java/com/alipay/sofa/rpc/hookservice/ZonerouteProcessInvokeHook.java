/*
 * Builds a zone routing context for each outgoing RPC call, then, once addresses are chosen,
 * copies routing details into the RPC tracer log context. createAddressContext takes uid, eid and
 * target zone from three sources: the thread's LdcInfo, route parsing of the method arguments, or
 * an AlipayGenericContext. When no zone is given it derives one from the uid, then fills a
 * ZoneAddressContext with the LDC switch and city flags. postPorcessAddress reads that same
 * context back, together with the first chosen address and any thread-local VIP data, to log
 * target and caller zone, IDC and city. Each method clears thread-local state in a finally block,
 * so values from one call don't carry into the next call on the same thread.
 */
package com.alipay.sofa.rpc.hookservice;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.RpcLogContext;
import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.routeclient.IdcInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressInfo;
import com.alipay.sofa.rpc.addressing.spi.AddressService;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.api.AlipayGenericContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.invoke.AlipayRpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.elastic.ElasticRequest;
import com.alipay.sofa.rpc.elastic.api.ElasticChecker;
import com.alipay.sofa.rpc.elastic.api.ElasticServiceType;
import com.alipay.sofa.rpc.process.ProcessInvokeHook;
import com.alipay.sofa.rpc.remoting.spi.RpcUrlUtil;
import com.alipay.sofa.service.hsf.service.ctx.ContextLifeManager;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.zoneclient.api.ZoneClientHolder;
import com.alipay.zoneclient.listener.LdcSwitchResourceHolder;
import com.alipay.zoneclient.support.VipUtil;
import com.alipay.zoneclient.support.VipZoneInfo;
import com.alipay.zoneclient.zoneapi.NonLdcZoneUIDThreadLocal;
import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;
import com.google.inject.Inject;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * ZONE化拦截
 *
 * @Title : ZonerouteProcessInvokeHook.java
 */
public class ZonerouteProcessInvokeHook implements ProcessInvokeHook {

    /** ZONE MAP tag  */
    private static final String ZONEROUTEMAP   = "ZoneRouteMap";

    /** uniqueid tag */
    private static final String UNIQUEID       = "Uniqueid";

    /**AddressService*/
    @Inject
    private AddressService      addressService;

    /**
     * Returns a new empty request; nothing from the metadata, method or args is copied into it
     * here.
     */
    public SofaRequest createSofaRequest(ServiceMetadata metadata, Method method, Object[] args) {
        return new SofaRequest();
    }

    /**
     * 创建addresscontext
     */
    public SofaAddressContext createAddressContext(ServiceMetadata metadata, Method method,
                                                   String methodName,
                                                   GenericContext genericContext, Object[] args) {
        // The cast requires callers to pass SofaServiceMetadata; any other ServiceMetadata type
        // throws ClassCastException.
        SofaServiceMetadata sofaMetadata = (SofaServiceMetadata) metadata;
        // Outside zone mode the returned context carries only the app name.
        ZoneAddressContext context = new ZoneAddressContext();
        String appName = sofaMetadata.getAppName();

        context.setAppName(appName);
        try {
            if (ZoneClientHolder.isZoneMode()) {
                //如果ldcinfo 是压测 和黑名单的校验的结果
                LdcInfo ldcinfo = AlipayRpcInvokeContext.getLdcInfo();

                // Empty strings stand for "unknown"; the blank checks below treat them the same as
                // null.
                String uid = "";
                String eid = "";
                String targetZone = "";

                String isElasticFlag = "";

                //判断ldcinfo 是否为空 如果为空就要根据不同类型的服务走路由策略
                if (ldcinfo != null) {
                    //使用调用上下文中已设置的ldcinfo
                    targetZone = ldcinfo.getTargetZone();
                    uid = ldcinfo.getUid();
                    eid = ldcinfo.getEid();
                    // The elastic flag is read only on this LdcInfo path; the elastic state lookup
                    // further down is skipped here.
                    isElasticFlag = ldcinfo.getElastic();
                } else {

                    //走路由计算规则 填充好UID EID和UID
                    if (!sofaMetadata.isGeneric()) {
                        // Non-generic calls parse the method and its arguments against the
                        // service's zone route map to find the routing values.
                        ZoneRouteParserContext routeContext = getRouteContext(method, args,
                            sofaMetadata);
                        targetZone = routeContext.getTargetZone();
                        if (StringUtils.isNotBlank(targetZone)) {
                            // Normalizes the parsed zone, so " gz00a " becomes "GZ00A".
                            targetZone = targetZone.trim().toUpperCase();
                        }
                        uid = routeContext.getUid();
                        eid = routeContext.getEid();
                    } else {
                        //如果为泛化则从context中获取
                        //如果泛化于非alipayGeneric 则全部为空
                        if (genericContext.getClass() == AlipayGenericContext.class) {
                            // The exact-class test above excludes subclasses, so a generic call
                            // with any other context type leaves all three values empty.
                            AlipayGenericContext alipayGenericContext = (AlipayGenericContext) genericContext;
                            if (StringUtils.isNotBlank(alipayGenericContext.getTargetZone())) {
                                // Each value is taken only when non-blank, so a blank field keeps
                                // the empty default.
                                targetZone = alipayGenericContext.getTargetZone();
                            }

                            if (StringUtils.isNotBlank(alipayGenericContext.getUid())) {
                                uid = alipayGenericContext.getUid();
                            }
                            if (StringUtils.isNotBlank(alipayGenericContext.getEid())) {
                                eid = alipayGenericContext.getEid();
                            }
                        }
                    }

                    //获取服务方法标记为弹性服务，service:method
                    ElasticMethodStateEnum elasticEnum = ZoneClientHolder.checkServcieElastic(
                        appName, sofaMetadata.getUniqueName(), methodName,
                        sofaMetadata.getInterfaceName());

                    // A null state is left off the context here and is treated as NO_ELASTIC in
                    // the switch below.
                    if (elasticEnum != null) {
                        context.setIsElastic(elasticEnum.getValue());
                    }

                    //UID存在并且targetZone不存在时根据UID计算targetZone
                    if (StringUtils.isNotBlank(uid)) {
                        // An explicit target zone wins; the uid is used to compute a zone only
                        // when the zone is still blank.
                        uid = uid.trim();
                        if (StringUtils.isBlank(targetZone)) {

                            //PLRPC方法已经被标记为弹性服务
                            switch (elasticEnum == null ? ElasticMethodStateEnum.NO_ELASTIC
                                : elasticEnum) {
                                //方法是无弹性的服务
                                case ELASTIC_DEFAULT:
                                    // Default elastic methods overwrite any routed eid with "-1"
                                    // before the lookup, and that "-1" is also what gets stored on
                                    // the context later.
                                    eid = "-1";
                                    targetZone = ZoneClientHolder.getZoneInfByUidEid(uid, eid,
                                        appName, true).getZoneName();

                                    break;
                                //其他弹性服务PLRPC方法
                                case ELASTIC_UNDEFAULT:
                                    // Uses the eid as it came from route parsing or the generic
                                    // context, possibly empty.
                                    targetZone = ZoneClientHolder.getZoneInfByUidEid(uid, eid,
                                        appName, true).getZoneName();
                                    break;
                                //未被标记为弹性服务
                                default:

                                    // NO_ELASTIC, including the null case, does a uid-only lookup
                                    // with no eid.
                                    targetZone = ZoneClientHolder.getZoneInfByUid(uid, appName)
                                        .getZoneName();
                                    break;
                            }
                        }
                    }
                }

                //目标ZONE不为空或者UID不为空时设置路由上下文
                if (StringUtils.isNotBlank(targetZone) || StringUtils.isNotBlank(uid)) {

                    //CONTEXT里面放开关和uid
                    context.setLdcSwitch(true);
                    // The context is filled only when a zone or a uid is known; otherwise it keeps
                    // the app name and any elastic state set above.
                    context.setUid(uid);
                    context.setTargetZone(targetZone);
                    context.setEid(eid);

                    // Non-blank only when the values came from LdcInfo, where it replaces nothing
                    // else, because the elastic lookup did not run.
                    if (StringUtils.isNotBlank(isElasticFlag)) {
                        context.setIsElastic(isElasticFlag);
                    }
                    //更新目标ZONE的压测信息
                    loadTestCutOff(appName, targetZone, metadata.getInterfaceName());

                    //是否同城调用的标记位
                    boolean cityWide = ZoneClientHolder.checkSameCityZone(appName,
                        ZoneClientHolder.self_zone, targetZone);
                    // Compares this process's own zone with the target zone through the zone
                    // client.
                    context.setCityWide(cityWide);
                    // Both VIP switches are read per app from the LDC switch resource holder.
                    boolean ldcVipSwitch = LdcSwitchResourceHolder.getInstance()
                        .getResource(appName).ifLdcVipSwitch();
                    context.setVipSwitch(ldcVipSwitch);

                    boolean cityVipSwitch = LdcSwitchResourceHolder.getInstance()
                        .getResource(appName).ifCityVipSwitch();
                    context.setCityVipSwitch(cityVipSwitch);
                }
            }
        } finally {
            // Runs even if a zone lookup throws, so the invoke context read at the start of this
            // call is removed before the thread makes its next call.
            AlipayRpcInvokeContext.removeContext();
        }
        return context;

    }

    /**
     * Builds the parser input. The route map is always put, and the unique id only when it is
     * non-null.
     */
    private ZoneRouteParserContext getRouteContext(Method method, Object[] args,
                                                   SofaServiceMetadata sofaMetadata) {
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(ZONEROUTEMAP, sofaMetadata.getZoneRouteMap());
        if (null != sofaMetadata.getUniqueId()) {
            properties.put(UNIQUEID, sofaMetadata.getUniqueId());
        }
        return DefaultZoneRouteParser.getContext(method, args, properties);
    }

    /**
     * Expects the ZoneAddressContext built by createAddressContext; other SofaAddressContext types
     * fail the cast below.
     */
    public void postPorcessAddress(SofaRequest request, SofaAddressContext context,
                                   ServiceMetadata metadata) {
        try {
            // Without a tracer log context nothing is logged, but the finally block still resets
            // the thread-locals.
            RpcLogContext rpcLogContext = (RpcLogContext) TracerFactory.getRpcTracer()
                .getLogContext();
            ZoneAddressContext zoneAddressContext = (ZoneAddressContext) context;
            if (rpcLogContext != null) {

                // Stays null when no address was chosen; pureUrl below is then derived from null.
                String targetURL = null;
                if (zoneAddressContext.getAddresses().size() > 0) {
                    // Only the first address is logged as the target URL.
                    targetURL = ((AddressInfo) zoneAddressContext.getAddresses().get(0)).toString();
                    //先排除路由查询本身
                    if (!metadata.getInterfaceName().equals(
                        "com.alipay.sofaroute.service.facade.RouteFacade")) {
                        // Calls to the route query facade are excluded from all the logging in
                        // this block.
                        UniformContextHeaders header = ContextLifeManager.checkExecuteQuery();
                        header.setTargetURL(targetURL);

                        //非ZONE化输出F 否则输出T或者F
                        if (!ZoneClientHolder.isZoneMode()) {
                            // Apps outside zone mode always log "F" for elastic.
                            rpcLogContext.setElastic("F");
                        } else {
                            rpcLogContext.setElastic(zoneAddressContext.getIsElastic());
                        }

                        if (null != zoneAddressContext.getUid()) {
                            // The uid is logged both as the plain uid and as the zproxy uid.
                            rpcLogContext.setUid(zoneAddressContext.getUid());
                            rpcLogContext.setZproxyUid(zoneAddressContext.getUid());
                        }
                        if (null != zoneAddressContext.getEid()) {
                            rpcLogContext.setEid(zoneAddressContext.getEid());
                            //埋点里面存储zproxyEid
                            rpcLogContext.setZproxyEid(zoneAddressContext.getEid());
                        }

                        //rpc上层判断是否开启了路由服务弹性
                        ElasticRequest elasticRequest = ElasticRequest.getElasticRequest(request
                            .getMethodArgs());
                        //判断服务是否是RPC弹性服务
                        if (elasticRequest != null
                            && ElasticServiceType.RPC.equals(ElasticChecker
                                .checkElasticService(request.getTargetServiceUniqueName(),
                                    request.getMethodName()))) {
                            //弹性服务名
                            rpcLogContext.setBeElasticServiceName(elasticRequest
                                .getBeElasticServiceName());
                        }

                        //埋点里面存储zproxyTargetZone
                        if (null != zoneAddressContext.getTargetZone()) {
                            // A null target zone leaves the zproxy target zone untouched.
                            rpcLogContext.setZproxyTargetZone(zoneAddressContext.getTargetZone());
                        }

                        //非ZONE化也需要设置一下UID和EID
                        if (!ZoneClientHolder.isZoneMode()
                            && NonLdcZoneUIDThreadLocal.getUid() != null) {
                            // Outside zone mode the thread-local uid and eid override the zproxy
                            // values set above, then the thread-local is cleared so a later call
                            // cannot reuse them.
                            rpcLogContext.setZproxyUid(NonLdcZoneUIDThreadLocal.getUid());
                            rpcLogContext.setZproxyEid(NonLdcZoneUIDThreadLocal.getEid());
                            //重置避免非ZONE化应用再次服用老的UID
                            NonLdcZoneUIDThreadLocal.reset();
                        }
                    }
                }
                String pureUrl = RpcUrlUtil.getPureUrl(targetURL);
                String tidc = "";
                String tzone = "";
                String tcity = "";

                // VIP information on this thread takes precedence over the registry lookup by
                // address.
                VipZoneInfo vip = VipUtil.getCurrentVipLocal();
                String appName = zoneAddressContext.getAppName();
                //存在vip信息时从vip中获取目标city、idc和zone
                if (vip != null) {
                    tcity = vip.getCity();
                    tidc = vip.getIdc();
                    tzone = vip.getZone();
                    // The target app comes from VipUtil and is also stored on the context as the
                    // destination app name.
                    rpcLogContext.setTargetApp(VipUtil.getAppName());
                    //暂时将tobeApp 放进去
                    context.setToAppName(VipUtil.getAppName());

                    //对targetZone做更新策略
                    loadTestCutOff(appName, tzone, metadata.getInterfaceName());

                } else if (StringUtils.isNotBlank(pureUrl)) {
                    //走注册中心返回 获取targetZone
                    // add real IDC / City / Zone
                    String serviceName = zoneAddressContext.getServiceName();
                    String[] ip_port = pureUrl.split(":");
                    if (ip_port.length == 2) {
                        String ip = ip_port[0];
                        // The zone is looked up from the registry by service unique name and IP.
                        tzone = addressService.getZoneByServiceUniqueNameAndIp(serviceName, ip);
                    }

                    //如果自己是ZONE化应用则去获取idc和city
                    if (ZoneClientHolder.isZoneMode()) {
                        //更新目标ZONE的压测信息
                        loadTestCutOff(appName, tzone, metadata.getInterfaceName());
                        //当前targetzone 是空 的时候也要取个目标的targetzone
                        if (StringUtils.isBlank(tzone)) {
                            // Falls back to a target zone already present on the log context.
                            tzone = rpcLogContext.getTargetZone();
                        }
                        // The IDC lookup may return null, which leaves tidc and tcity empty.
                        IdcInfo idc = ZoneClientHolder.queryIdcInfo(appName, tzone);
                        if (idc != null) {
                            tidc = idc.getName();
                            tcity = idc.cityIdcInfoGet().getName();
                        }
                    }
                }

                //设置埋点
                rpcLogContext.setTargetZone(tzone != null ? tzone : "");
                // tidc and tcity remain "" when neither VIP data nor an IDC lookup supplied them.
                rpcLogContext.setTargetIdc(tidc);
                rpcLogContext.setTargetCity(tcity);
                if (ZoneClientHolder.isZoneMode()) {
                    // The caller IDC is resolved from this process's own zone.
                    IdcInfo idcInfo = ZoneClientHolder.queryIdcInfo(appName,
                        ZoneClientHolder.self_zone);
                    // check null or not
                    if (null != idcInfo) {
                        rpcLogContext.setCallerIdc(idcInfo.getName());
                    }

                    rpcLogContext.setCallerZone(ZoneClientHolder.self_zone);
                }
            }
        } finally {
            // 重置VIP线程变量
            VipUtil.resetCurrentVipLocal();
            // Runs whether or not a log context existed or a step threw, so VIP and non-LDC uid
            // data never outlive this call.
            NonLdcZoneUIDThreadLocal.reset();
        }
    }

    /**
     * No work is done after invocation.
     */
    public void postPorcessInvoke() {
    }

    /**
     * Called once from createAddressContext with the resolved target zone, and again from
     * postPorcessAddress with the zone taken from VIP or the registry.
     */
    private void loadTestCutOff(String appName, String targetZone, String interfaceName) {
        // 加载获取zone的单元压测信息
        ZoneClientHolder.loadTestCutOff(appName, targetZone, interfaceName);
    }

}
