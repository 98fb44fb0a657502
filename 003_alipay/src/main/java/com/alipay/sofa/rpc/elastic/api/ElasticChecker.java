/*
 * Decides whether a call should be forwarded to another zone and which zone that is, and
 * recognizes calls aimed at the ElasticService interface. checkRPCServerProxy runs several quick
 * exits, then asks getElasticTargetZone. That method attaches a fresh LdcInfo to the context and
 * fills in the elastic state, uid, eid and target zone as it resolves them through
 * ZoneClientHolder. The boolean result is stored on the context via setIfElasticProxy only when a
 * target zone was found. The checkElasticService overloads match by substring on the service name.
 */
package com.alipay.sofa.rpc.elastic.api;

import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.elastic.ElasticService;
import com.alipay.zoneclient.api.ZoneClientHolder;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.util.Map;

import org.springframework.util.StringUtils;

public class ElasticChecker {

    public static boolean checkRPCServerProxy(ElasticContext context) {
        if (context.isElasticService()) { //调用单元化服务，服务端不能再次转发
            return false;
        }

        // An elastic key holding text other than "N" (any case) stops forwarding, while a blank
        // key or "N" lets the check continue.
        if (StringUtils.hasText(context.getElasticKey())
            && !"N".equalsIgnoreCase(context.getElasticKey())) {
            return false;
        }

        // Outside zone mode nothing is forwarded.
        if (!ZoneClientHolder.isZoneMode()) {
            return false;
        }

        // When the self zone comes back (a non-elastic service, or a uid not elastic for this
        // app), the comparison below yields false.
        String targetZone = getElasticTargetZone(context);
        if (StringUtils.hasText(targetZone)) {
            // Compared with the self zone ignoring case, because a route-context zone is upper-cased
            // in getElasticTargetZone.
            boolean ifElasticProxy = !targetZone.equalsIgnoreCase(ZoneClientHolder.self_zone);
            context.setIfElasticProxy(ifElasticProxy);
            return ifElasticProxy;
        }
        // With no resolved zone the call stays local and ifElasticProxy on the context is left
        // untouched.
        return false;
    }

    /**
    * 外部通过uid,eid获取targetzone
    *
    * @param context
    *            elastic服务方法相关上下文
    * @return
    */
    public static String getElasticTargetZone(ElasticContext context) {
        String appName = context.getAppName();
        // The LdcInfo is attached before any early return, so once past this point the context
        // carries one, even if only partly filled.
        LdcInfo ldcInfo = new LdcInfo();
        context.setLdcInfo(ldcInfo);

        // 获取服务单元化状态
        ElasticMethodStateEnum elasticEnum = ZoneClientHolder.checkServcieElastic(appName,
            context.getTargetServiceUniqueName(), context.getMethod().getName(),
            context.getInterfaceName());
        if (elasticEnum != null) {
            ldcInfo.setElastic(elasticEnum.getValue());
        }

        // Non-elastic services stay in the current zone, and on this path no eid or target zone is
        // recorded in the LdcInfo.
        if (ElasticMethodStateEnum.NO_ELASTIC.equals(elasticEnum)) {
            return ZoneClientHolder.self_zone;
        }

        /**
        * <pre>
        * 到了这里服务要么是逻辑单元化,要么是地理单元化,要么是不一致 
        * </pre>
        */

        ZoneRouteParserContext routeContext = ZoneClientHolder
            .getZoneRouteParserContext(context.getMethod(), context.getMethodArgs(),
                (String) context.get("Uniqueid"),
                (Map<String, String>) context.get("ZoneRouteMap"));
        // The route context is built from the method, its arguments and the optional "Uniqueid"
        // and "ZoneRouteMap" entries of the context. A zone found there is trimmed and
        // upper-cased, e.g. " zone1 " becomes "ZONE1".
        String targetZone = routeContext.getTargetZone();
        if (StringUtils.hasText(targetZone)) {
            targetZone = targetZone.trim().toUpperCase();
        }
        String uid = routeContext.getUid();
        String eid = routeContext.getEid();
        if (StringUtils.hasText(uid)) {
            ldcInfo.setUid(uid);
            uid = uid.trim();
            boolean isUidElastic = ZoneClientHolder.isElastic(appName, uid);// 当前UID不是这个服务单元化数据
            // A uid whose data is not elastic for this app returns the self zone before eid or
            // target zone are recorded.
            if (!isUidElastic) {
                return ZoneClientHolder.self_zone;
            }
            // The zone is looked up from uid and eid only when the route context supplied none,
            // and the looked-up name is not upper-cased.
            if (!StringUtils.hasText(targetZone) && elasticEnum != null) {
                switch (elasticEnum) {
                    case ELASTIC_DEFAULT:
                        // 默认单元化服务的话不能传递eid
                        eid = "-1";
                        targetZone = ZoneClientHolder.getZoneInfByUidEid(uid, eid, appName, true)
                            .getZoneName();
                        break;
                    case ELASTIC_UNDEFAULT:
                        // 非默认eid服务
                        targetZone = ZoneClientHolder.getZoneInfByUidEid(uid, eid, appName, true)
                            .getZoneName();
                        break;
                    case NO_CONSISTENT:
                        //不一致的状态，定位不到是protobuf还是传统串化,目前暂时不支持
                        throw new RuntimeException(
                            "Server elastic proxy config error!Please check elastic annotation match servcie config!Status:"
                                    + elasticEnum.getValue());
                    // Other states fall through with targetZone still empty.
                    default:
                        break;
                }
                // 因为是从在线服务获取targetZone的
                routeContext.setTargetZone(targetZone);
            }
        }
        // Without a uid, targetZone is whatever the route context produced, possibly empty, and
        // eid is the parsed one.
        ldcInfo.setEid(eid);
        if (StringUtils.hasText(targetZone)) {
            ldcInfo.setTargetZone(targetZone);
        }
        return targetZone;
    }

    /**
    * 根据服务名和方法名判断是否是E-Center单元化服务调用
    *
    * @param serviceName
    * @param methodName
    * @return
    */
    public static ElasticServiceType checkElasticService(String serviceName, String methodName) {
        // Null or empty names give NULL. Otherwise the service name must contain the
        // ElasticService class name, and the method name must contain a type's method name,
        // checked in enum declaration order with the first match returned.
        if (serviceName == null || serviceName.length() < 1 || methodName == null
            || methodName.length() < 1) {
            return ElasticServiceType.NULL;
        }
        if (!serviceName.contains(ElasticService.class.getName())) {
            return ElasticServiceType.NULL;
        }
        for (ElasticServiceType type : ElasticServiceType.values()) {
            if (methodName.contains(type.getMethodName())) {
                return type;
            }
        }
        return ElasticServiceType.NULL;
    }

    /**
    * 根据服务名判断是否是E-Center单元化服务调用
    *
    * @param serviceName
    * @return
    */
    public static boolean checkElasticService(String serviceName) {
        // True when the name contains the fully qualified ElasticService class name anywhere, so
        // names with extra text around it also match.
        if (serviceName == null || serviceName.length() < 1) {
            return false;
        }
        if (serviceName.contains(ElasticService.class.getName())) {
            return true;
        } else {
            return false;
        }
    }
}
