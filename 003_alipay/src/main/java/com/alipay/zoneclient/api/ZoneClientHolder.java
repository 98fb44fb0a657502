/*
 * Static facade that resolves a zone route strategy for each application and forwards routing
 * queries to it: VIP URLs, elastic checks, uid routing, zone and IDC info, and same-city and
 * same-color checks. The static initializer reads system properties once, when the class loads, to
 * set self_zone and zoneMode. Each strategy-backed call then goes through
 * getZoneRouteStrategyByAppname. That method throws unless zoneMode is true, the app name is
 * non-blank and a zonemng_zone_url is configured. zonePublishJudge and loadTestCutOff combine
 * these lookups with annotation parsing and load-test state to decide whether to publish a class
 * or to block a call.
 */
package com.alipay.zoneclient.api;

import com.alipay.common.tracer.util.LoadTestUtil;
import com.alipay.routeclient.ElasticMethodStateEnum;
import com.alipay.routeclient.IdcInfo;
import com.alipay.routeclient.RouteStrategyConfig;
import com.alipay.routeclient.RouteStrategyGetter;
import com.alipay.routeclient.RouterValue;
import com.alipay.routeclient.ZoneInfo;
import com.alipay.routeclient.ZoneRouteStrategy;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;
import com.alipay.zoneclient.internal.RouteStrategyGetImpl;
import com.alipay.zoneclient.internal.ZoneclientResult;
import com.alipay.zoneclient.support.VipUtil;
import com.alipay.zoneclient.support.VipZoneInfo;
import com.alipay.zoneclient.zoneapi.TimeoutException;
import com.alipay.zoneclient.zoneapi.ZoneClientException;
import com.alipay.zoneclient.zoneapi.core.DefaultZonePublishParser;
import com.alipay.zoneclient.zoneapi.core.DefaultZoneRouteParser;
import com.alipay.zoneclient.zoneapi.support.ZonePublishParserContext;
import com.alipay.zoneclient.zoneapi.support.ZoneRouteParserContext;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang.StringUtils;

/**
 * 单元化路由客户端，路由对象获取接口
 */
public final class ZoneClientHolder {

    /**
     * 日志
     */
    private static final Log          LOGGER                = LogFactory.getLog(ZoneClientHolder.class);

    /**
     * 机房编号
     */
    public static String              self_zone;

    /**
     * 是否为单元化模式
     */
    private static boolean            zoneMode              = false;

    /**
     * 路由策略对象获取
     */
    public static final RouteStrategyGetter routeStrategyGetter     = new RouteStrategyGetImpl();

    /**
     * Key under which getZoneRouteParserContext stores the caller's zone handler map in the
     * properties passed to DefaultZoneRouteParser.
     */
    public static final String        ZONEROUTEMAP          = "ZoneRouteMap";

    /**
     * Key for the optional unique id in those same properties; it is left out when the caller
     * passes null.
     */
    public static final String        UNIQUEID              = "Uniqueid";

    /**
     * Created once in the static block and rethrown by loadTestCutOff, so every cut-off call
     * throws this same instance, with the stack trace captured at class load.
     */
    private static TimeoutException timeoutException;

    /**
     * 代码块，识别用户环境
     */
    static {
        // Null when the property is unset; it is upper-cased only when non-blank, and
        // queryZoneInfo(appName) later passes it as is.
        self_zone = System.getProperty("com.alipay.ldc.zone");

        // 找其他边缘化的变量名 dr,g,r,c,i都是站点
        boolean inBlackZone = true; //false:在白单元中
        // Only a non-blank zone name can clear inBlackZone; with no zone name the prefix scan is
        // skipped and zone mode depends on zmode alone.
        if (StringUtils.isNotBlank(self_zone)) {
            self_zone = self_zone.toUpperCase();
            String rlistraw = System.getProperty("rzone.list");
            // A non-blank rzone.list replaces the default prefixes r,dr,g,c,i.
            if (!StringUtils.isNotBlank(rlistraw)) {
                rlistraw = "r,dr,g,c,i";
            }
            // Splits on an ASCII comma or a full-width comma, so "r，g" gives two entries; blank
            // entries are skipped below.
            String[] rlist = rlistraw.split("\\,|\\，");
            for (int i = 0; i < rlist.length; i++) {
                String rz = rlist[i];
                if (StringUtils.isNotBlank(rz)) {
                    rz = rz.trim().toUpperCase();
                    // Prefix match on upper-cased values: a zone RZ01 matches R and DRZ matches
                    // DR; the first hit ends the scan.
                    if (self_zone.startsWith(rz)) {
                        inBlackZone = false;
                        break;
                    }
                }
            }
        }
        // An explicit zmode wins: "true" in any case and trimmed enables zone mode, while any
        // other non-blank value keeps it false even after a prefix match. Only a blank zmode lets
        // a prefix match turn zone mode on.
        String zone_mode = System.getProperty("zmode");
        if (StringUtils.isNotBlank(zone_mode)) {
            if (zone_mode.trim().equalsIgnoreCase("true")) {
                zoneMode = true;
            }
        } else {
            if (!inBlackZone) {
                zoneMode = true;
            }
        }
        timeoutException = new com.alipay.zoneclient.zoneapi.TimeoutException("R->G全链路压测异常！");
    }

    /**
     * 获取路由对象
     *
     * @param appName 应用名
     * @return 路由对象
     */
    private static ZoneRouteStrategy getZoneRouteStrategyByAppname(String appName) {

        // Checks run in order (zone mode, app name, URL), and each is logged and thrown as a
        // RuntimeException carrying the same log code, before any strategy lookup.
        if (!zoneMode) {
            LOGGER.e(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE);
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMODE_FALSE));
        }

        if(!StringUtils.isNotBlank(appName)){
            LOGGER.e(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY);
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_APPNAME_EMPTY));
        }

        // Read on every call from the app's property config; the null default makes a missing key
        // fall into the empty check below.
        String zonemngUrl = AlipayConfigUtil.getPropertyConfig(appName, "zonemng_zone_url",null);
        if(null == zonemngUrl || "".equals(zonemngUrl)){
            LOGGER.e(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY);
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ZMG_URL_EMPTY));
        }

        RouteStrategyConfig routeStrategyConfig = new RouteStrategyConfig();
        routeStrategyConfig.setAppName(appName);
        routeStrategyConfig.setZonemngUrl(zonemngUrl);
        // A new RouteStrategyConfig is built on every call and handed to the shared
        // routeStrategyGetter; a null strategy is thrown as an error to the caller.
        ZoneRouteStrategy routeStrategy = routeStrategyGetter.getRouteStrategy(routeStrategyConfig);
        if (null == routeStrategy) {
            LOGGER.e(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY);
            throw new RuntimeException(AlipayLogCodes.getLog(AlipayLogCodes.ERROR_LDC_ROUTE_STRATEGY_EMPTY));
        }
        return routeStrategy;
    }

    //##############################以下是路由Api###################################//

    /**
     * 支持申明式路由, 依据参数，获取vip地址
     * @param servcieName 接口名称
     * @param appName 应用名称
     * @param targetURL 目标url
     * @param targetZone 目的机房
     * @param ifUidMark 目的机房是否统一机房
     * @return
     */
    public static String getVIPUrl(String servcieName, String appName, String targetURL,
                                   String targetZone, Boolean ifUidMark) {
        //路由
        return getZoneRouteStrategyByAppname(appName).getVIPUrl(servcieName,targetURL, targetZone, ifUidMark);
    }

    /**
     * Builds the condition {"RPC", serviceName, methodName} and keeps only the boolean from the
     * strategy's elastic result.
     */
    public static boolean checkServcieElastic(String appName, String serviceName, String methodName) {
        return getZoneRouteStrategyByAppname(appName).isElastic(getElasticCondition(serviceName, methodName)).isElastic();
    }

    /**
     * The overload passes app, interface, method and service in that order, which differs from its
     * parameter order, and returns the full ElasticMethodStateEnum.
     */
    public static ElasticMethodStateEnum checkServcieElastic(String appName, String serviceName, String methodName, String interfaceName) {
        return getZoneRouteStrategyByAppname(appName).isElastic(appName, interfaceName, methodName, serviceName);
    }

    /**
     * 根据用户ID获得路由信息
     *
     * @param uid uid
     * @param appName 应用名称
     * @return 路由策略级别 ZoneInfo：StrategyZone-策略级别(如：RZONE)
     */
    public static ZoneInfo getZoneInfByUid(String uid, String appName) {
        // The gray-zone flag is set before routing; uid is the only routing key here, unlike
        // getZoneInfByUidEid.
        RouterValue routerValue = new RouterValue();
        routerValue.setRpcGrayZoneFlag(true);
        routerValue.setUidValue(uid);
        return getZoneRouteStrategyByAppname(appName).route(routerValue);
    }

    /**
     * 判断2个zoneName是否同城
     * @param appName 应用名称
     * @param localzone 本机的站点
     * @param targetzone 目标站点
     * @return true 同城否则false
     */
    public static boolean checkSameCityZone(String appName, String localzone, String targetzone){
        ZoneclientResult zoneclientresult = getZoneRouteStrategyByAppname(appName).checkSameCityZone(localzone, targetzone);
        // The strategy reports errors inside the result object: a ZoneClientException found there
        // is rethrown, any other object is ignored and the boolean result is returned.
        if(null!=zoneclientresult.getOtherResultObject()&&zoneclientresult.getOtherResultObject() instanceof ZoneClientException){
            throw (ZoneClientException)zoneclientresult.getOtherResultObject();
        }
        return zoneclientresult.isResult();
    }

    /**
     * 获取site标
     * @param appName 应用名称
     * @param zoneName 站点名称
     * @return site标签
     */
    public static String getZoneType(String appName,String zoneName){
        // Returns null rather than throwing when the strategy knows no such zone.
        ZoneInfo zoneInfo = getZoneRouteStrategyByAppname(appName).queryZoneInfo(zoneName);
        return null == zoneInfo ? null : zoneInfo.getZoneType();
    }

    /**
     * 查询站点信息
     * @param appName 应用名称
     * @return 站点信息对象
     */
    public static ZoneInfo queryZoneInfo(String appName){
        // Uses the zone name captured at class load, which is null if the property was unset.
        return getZoneRouteStrategyByAppname(appName).queryZoneInfo(self_zone);
    }

    public static ZoneInfo queryZoneInfo(String appName, String targetZone) {
        return getZoneRouteStrategyByAppname(appName).queryZoneInfo(targetZone);
    }

    /**
     * 查询机房信息
     * @param appName 应用名称
     * @return 机房信息对象
     */
    public static IdcInfo queryIdcInfo(String appName, String zoneName) {
        return getZoneRouteStrategyByAppname(appName).getIdcInfo(zoneName);
    }

    /**
     * 判断两个站点是否在统一分组
     * @param appName
     * @param zoneNameA
     * @param zoneNameB
     * @return
     */
    public static boolean checkSameColorZone(String appName, String zoneNameA, String zoneNameB) {
        // Both names are trimmed and upper-cased before lookup. Both colors present and equal
        // gives true, both absent gives true, and exactly one absent gives false; for example A
        // mapped to blue with B unmapped gives false.
        boolean ret = false;
        if (StringUtils.isNotBlank(zoneNameA) && StringUtils.isNotBlank(zoneNameB)) {
            zoneNameA = zoneNameA.trim().toUpperCase();
            zoneNameB = zoneNameB.trim().toUpperCase();
            ConcurrentMap<String, String> zoneColorMap = getZoneRouteStrategyByAppname(appName).getZoneColorMap();
            String colorA = zoneColorMap.get(zoneNameA);
            String colorB = zoneColorMap.get(zoneNameB);
            if (colorA != null) {
                if (colorB != null) {
                    ret = colorA.equals(colorB);
                }
            } else {
                if (colorB == null) {
                    ret = true;
                }
            }
        } else {
            // Blank input is an error, not a false result.
            throw new RuntimeException("输入zoneName不能为空！");
        }
        return ret;
    }

    /**
     * 获取当前Vip信息
     * @return current vip information
     */
    public static VipZoneInfo getCurrentVipZoneInfo() {
        // Reads the locally held VIP info directly, without the zone-mode, app-name or URL checks.
        return VipUtil.getCurrentVipLocal();
    }

    /**
     * 查询是否为单元化模式
     * @return 是否为单元化模式
     */
    public static boolean isZoneMode(){
        // Set only by the static initializer, so it cannot change after class load.
        return zoneMode;
    }

    /**
     * Three-part condition passed to isElastic: the fixed tag RPC, then the service, then the
     * method.
     */
    private static String[] getElasticCondition(String serviceName,String methodName){
        return new String[]{"RPC",serviceName,methodName};
    }

    /**
     * 测试uid是否走elastic策略
     * @param appName
     * @param uid
     * @return true: elastic, others: zprc
     */
    public static boolean isElastic(String appName, String uid) {
        return getZoneRouteStrategyByAppname(appName).isElastic(uid);
    }

    /**
     * Elastic途中的路由
     * @param uid
     * @param eid
     * @param appName
     * @param isElastic
     * @return
     */
    public static ZoneInfo getZoneInfByUidEid(String uid, String eid, String appName, boolean isElastic) {
        // Unlike getZoneInfByUid, this also carries eid and the caller's elastic flag, and routes
        // through elasticRoute.
        RouterValue routerValue = new RouterValue();
        routerValue.setRpcGrayZoneFlag(true);
        routerValue.setUidValue(uid);
        routerValue.setEid(eid);
        routerValue.setElastic(isElastic);

        return getZoneRouteStrategyByAppname(appName).elasticRoute(routerValue);
    }

    /**
     * 对加了@ZoneRoute Annotation的方法进行路由。无正常端返回本机房端
     * @param method 反射生成的Method.
     * @param args   同上
     * @param uniqueId  @ZoneRoute或者@ZoneCut定义的唯一ID，用于生成一致性hash的种子
     *                  如果是@ZoneCut，由此方法被ZoneCutProcessor的process调用时，
     *                  必须将ZoneCutMeta中包含的serviceName传入
     * @param zoneHandlerMap 用户自定义的zone处理对象Map
     * @return
     */
    public static ZoneRouteParserContext getZoneRouteParserContext(Method method, Object[] args, String uniqueId, Map zoneHandlerMap){
        // A fresh map is built per call; the handler map is stored even when null, while the
        // uniqueId key is omitted when null so it is absent rather than mapped to null.
        Map<String, Object> properties = new HashMap<String, Object>();
        properties.put(ZoneClientHolder.ZONEROUTEMAP,zoneHandlerMap);
        if(null != uniqueId){
            properties.put(ZoneClientHolder.UNIQUEID, uniqueId);
        }
        return DefaultZoneRouteParser.getContext(method, args,properties);
    }

    /**
     * The annotation check runs when the app is listed in com.alipay.ldc.iszonepublish.systems,
     * when com.alipay.ldc.iszonepublish is true, or when that property is blank. Only a non-blank,
     * non-true value with an unlisted app skips it and returns true.
     */
    public static boolean zonePublishJudge(String appName, Class<?> target) {
        String isZonepublish = System.getProperty("com.alipay.ldc.iszonepublish");
        //判断配置中的应用是否启用扩展发布属性判断
        String systems = System.getProperty("com.alipay.ldc.iszonepublish.systems");
        boolean systemIn = false;
        if (StringUtils.isNotBlank(systems)) {
            // StringUtils.split drops empty tokens; entries are matched case-insensitively but not
            // trimmed, so "a, b" yields " b", which does not equal "b".
            String[] systems_list = StringUtils.split(systems, ",");
            if (StringUtils.isNotBlank(appName)) {
                for (String system : systems_list) {
                    if (StringUtils.equalsIgnoreCase(system, appName)) {
                        systemIn = true;
                        break;
                    }
                }
            }
        }
        //判断是否启用发布属性判断逻辑，最终的判断结果受此处影响比较大
        if (systemIn || (StringUtils.isNotBlank(isZonepublish) && Boolean.valueOf(isZonepublish))
                || StringUtils.isBlank(isZonepublish)) {
            //根据注解确定当前生效的注解
            ZonePublishParserContext parse = DefaultZonePublishParser.parse(target, null);
            // Publishing is refused only when the class declares a non-empty zone-type set that
            // lacks this zone's type. With no annotation or an empty set the method returns true;
            // types {RZONE} and self type GZONE give false.
            if ((null != parse) && (null != parse.getZoneType()) && (parse.getZoneType().size() > 0)) {
                //获取当前站点的类型
                String selfzonetype = getZoneType(appName, self_zone);
                if (!(parse.getZoneType().contains(selfzonetype))) {
                    LOGGER.i(AlipayLogCodes.INFO_LDC_ZPUB_JUDGE_NOT_OK, parse.getZoneType(),target.getName(),selfzonetype);
                    return false;
                }
                LOGGER.i(AlipayLogCodes.INFO_LDC_ZPUB_JUDGE_OK, parse.getZoneType(),target.getName(),selfzonetype);
            }
        }
        return true;
    }

    /**
     * Throws timeoutException only when all of these hold: the target is non-blank, load-test mode
     * and zone mode are on, the interface is not whitelisted, the current zone is an R zone and
     * the target is a G zone. A null zone info on either side lets the call through.
     */
    public static void loadTestCutOff(String appName, String targetZone, String interfaceName) {
        if (StringUtils.isNotBlank(targetZone)) {
            // isZoneMode is tested before the strategy lookup, so outside zone mode this returns
            // quietly instead of throwing.
            if (LoadTestUtil.isLoadTestMode() && isZoneMode()) {
                if (getZoneRouteStrategyByAppname(appName).checkWhiteListRPCLoadTest(interfaceName)) {
                    return;
                }
                // cut off load test calls from an RZone to a GZone
                ZoneInfo currentZoneInfo = queryZoneInfo(appName);
                ZoneInfo targetZoneInfo = queryZoneInfo(appName, targetZone);

                if (currentZoneInfo != null && currentZoneInfo.rzoneIs()
                        && targetZoneInfo != null && targetZoneInfo.gzoneIs()) {
                    LOGGER.e(AlipayLogCodes.INFO_LDC_LOADTEST_CUTOFF, appName, interfaceName,
                            currentZoneInfo.getZoneName(), targetZoneInfo.getZoneName());
                    throw timeoutException;
                }
            }
        }
    }
    //##############################以上是路由Api###################################//
}
