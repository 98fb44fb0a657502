/*
 * Declares the string codes that tag log messages for LDC routing, ws publishing and calls,
 * reliable calls and elastic handling, extending LogCodes so they sit beside its codes. A static
 * block passes "logcodes" to the inherited init when the class is first initialized, and the rest
 * are public static fields read by log calls. Each code is a five-digit string whose first two
 * digits mostly follow the level (00 info, 03 warn, 04 error, 09 debug), with the third digit
 * grouping the feature, such as 7 for LDC and 8 for ws.
 */
package com.alipay.sofa.rpc.log;

/**
 * 日志编号常量和初始化
 */

public class AlipayLogCodes extends LogCodes {

    static {
        // Static initializers run in textual order, so this call runs before any field below is
        // assigned, and these non-final fields read during it are still null.
        init("logcodes");
    }

    /**
     * LDC ZMode值非法
     */
    public static String ERROR_LDC_ZMODE_FALSE                            = "04701";
    /**
     * LDC 站点信息无法获取
     */
    public static String ERROR_LDC_APPNAME_EMPTY                          = "04702";
    /**
     * LDC ZMG_URL无法获取
     */
    public static String ERROR_LDC_ZMG_URL_EMPTY                          = "04703";
    /**
     * LDC ROUTERSTRATEGY无法获取
     */
    public static String ERROR_LDC_ROUTE_STRATEGY_EMPTY                   = "04704";
    /**
     * LDC 单元化Zone信息无法获取
     */
    public static String ERROR_LDC_ZONE_ENV_EMPTY                         = "04705";
    /**
     * LDC APPClassLoader查找失败
     */
    public static String ERROR_LDC_APP_CLASSLOADER_EMPTY                  = "04706";
    /**
     * LDC Zone信息非法问题
     */
    public static String ERROR_LDC_TARGET_ZONE_EMPTY                      = "04707";
    /**
     * LDC AntVIP Zserver订阅地址非法
     */
    public static String ERROR_LDC_VIP_URL_INVALIED                       = "04708";

    //  === info ===
    /**
     * rpc激活日志
     */
    public static String INFO_ACTIVATOR_ALIPAY_RPC                        = "00003";
    /**
     * LDCZPUB功能判断成功
     */
    public static String INFO_LDC_ZPUB_JUDGE_OK                           = "00701";
    /**
     * LDCZPUB功能判断失败
     */
    public static String INFO_LDC_ZPUB_JUDGE_NOT_OK                       = "00702";
    /**
     * LDC 路由策略启动
     */
    public static String INFO_LDC_ROUTE_STRATEGY_STARTUP                  = "00703";
    /**
     * LDC Sub订阅地址
     */
    public static String INFO_LDC_ZPROXY_URL_SUB                          = "00704";
    /**
     * LDC ZProxy地址接收
     */
    public static String INFO_LDC_ZPROXY_URL_REV                          = "00705";
    /**
     * LDC 压测切断
     */
    public static String INFO_LDC_LOADTEST_CUTOFF                         = "00706";
    /**
     * antvip初始化
     */
    public static String INFO_ANTVIP_INIT_SUCCESS                         = "00707";
    //  === warn ===
    /**
     * LDCZMode判断非法
     */
    public static String WARN_LDC_ZMODE_FALSE                             = "03701";
    /**
     * LDC 前台Zdataid获取ZONECLIENTUTIL初始化异常
     */
    public static String WARN_LDC_ZONECLIENTUTIL_INIT_FAIL                = "03702";
    /**
     * LDC ZProxyURL获取失败
     */
    public static String WARN_LDC_ZPROXY_URL_EMPTY                        = "03703";
    /**
     * antvip初始化失败
     */
    public static String WARN_ANTVIP_INIT_FAIL                            = "03704";
    //  === debug ===
    /**
     * LDCVIP处理日志
     */
    public static String DEBUG_LDC_VIP_HANDLE                             = "09701";

    // =========== ws,启动、服务发布和调用 ======

    public static String INFO_WS_UNREG                                    = "00801";
    /**
     * Info codes for ws share the 008 prefix and count up from 00801 to 00805 in declaration
     * order.
     */
    public static String INFO_WS_PUB                                      = "00802";
    public static String INFO_WS_SERVER_STARTUP                           = "00803";
    public static String INFO_WS_SERVLET_REG                              = "00804";
    public static String INFO_WS_OPEN_FALSE                               = "00805";

    /**
     * The one ws warn code follows the pattern of warn prefix 03 plus feature digit 8, giving
     * 03801.
     */
    public static String WARN_WS_PUB_OFF                                  = "03801";

    /**
     * Ws error codes 04801 to 04810 use prefix 048; the two monitor codes differ only by their _1
     * and _2 suffix, with values 04804 and 04805.
     */
    public static String ERROR_WS_PUB                                     = "04801";
    public static String ERROR_WS_COMPATIBLE_PUB                          = "04802";
    public static String ERROR_WS_SYNC_INVOKE                             = "04803";
    public static String ERROR_WS_MONITOR_1                               = "04804";
    public static String ERROR_WS_MONITOR_2                               = "04805";
    public static String ERROR_WS_FINDLOCALRESOURCES_NOT_FOUND            = "04806";
    public static String ERROR_WS_FINDLOCALRESOURCES_INVOKE               = "04807";
    public static String ERROR_WS_SERVLET_REQ_CANNOT_INVOKE               = "04808";
    public static String ERROR_WS_XFIRE_NOT_INIT                          = "04809";
    public static String ERROR_WS_ACE_XML_LOAD                            = "04810";
    /**
     * These four ws error codes use prefix 028 instead of 048 and are numbered 02801 to 02804, so
     * a search by the 048 prefix alone does not find them.
     */
    public static String ERROR_WS_SERVICE_CLASS_NOT_FOUND                 = "02801";
    public static String ERROR_WS_INVOKE_EXCEPTION                        = "02802";
    public static String ERROR_WS_ILLEGAL_METHOD                          = "02803";
    public static String ERROR_WS_METHOD_ARGS_CHANGE                      = "02804";

    //Reliable RPC调用消息
    // ===================warn 3400~3499 ==================================
    public static String WARN_RELIABLE_DISABLE                            = "03403";
    /**
     * Reliable warn codes use prefix 034 within the 3400 to 3499 range stated above, and the group
     * starts at 03403 rather than 03400.
     */
    public static String WARN_RELIABLE_MESSAGE_TYPE_WRONG                 = "03404";
    public static String WARN_RELIABLE_RETURN_TYPE_WRONG                  = "03405";
    /**
     * Each _LITE variant takes the number right after its full counterpart, as in 03405 and 03406,
     * or 03407 and 03408.
     */
    public static String WARN_RELIABLE_RETURN_TYPE_WRONG_LITE             = "03406";
    public static String WARN_RELIABLE_RETURN_FALSE                       = "03407";
    public static String WARN_RELIABLE_RETURN_FALSE_LITE                  = "03408";
    public static String WARN_RELIABLE_INIT_SUCCESS                       = "03409";
    public static String WARN_RELIABLE_INIT_FAIL                          = "03410";
    //  ===================error 4400~4499 ==================================
    public static String ERROR_RELIABLE_CALLBACK_FAIL                     = "04401";
    /**
     * Reliable error codes use prefix 044 and run from 04401 to 04405 within the 4400 to 4499
     * range.
     */
    public static String ERROR_RELIABLE_RETRY_OVER                        = "04402";
    public static String ERROR_RELIABLE_HANDLE_FAIL                       = "04403";
    public static String ERROR_RELIABLE_HANDLE_DECODE_FAIL                = "04404";
    public static String ERROR_RELIABLE_SEND_CALLBACK_MSG_FAIL            = "04405";
    //Reliable RPC调用消息
    //  ===================debug 3900~3999 ==================================
    public static String DEBUG_RELIABLE_MESSAGE_RECV                      = "03901";
    /**
     * Reliable debug codes sit at 03901 and 03902, sharing the 03 warn prefix, so only the 9 in
     * the third digit sets them apart from warn codes.
     */
    public static String DEBUG_RELIABLE_CHECK_MESSAGE_RECV                = "03902";

    //=*******************************4500~4599 Elastic问题
    public static String ERROR_ELASTIC_SERVERPROXYCHECK_ERROR             = "04500";
    /**
     * Elastic error codes start at 04500 itself, unlike the other groups that begin at their x01
     * number, and run to 04504.
     */
    public static String ERROR_ELASTIC_PROXY_ERROR                        = "04501";
    public static String ERROR_ELASTIC_MSGHANDLE_ERROR                    = "04502";
    public static String ERROR_ELASTIC_ANTQHANDLE_ERROR                   = "04503";
    public static String ERROR_ELASTIC_REQUEST_NULL                       = "04504";
}
