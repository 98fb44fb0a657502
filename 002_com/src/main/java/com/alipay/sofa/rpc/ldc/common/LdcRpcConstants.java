/*
 * Defines the string keys under which built-in unit-routing and elastic values travel with an RPC
 * call, kept as public constants so that writers and readers of these keys share one spelling.
 */
package com.alipay.sofa.rpc.ldc.common;

/**
 * SOFA RPC提供给LDC的内建参数列表
 * 避免与常用变量冲突
 *
 * 注意: 内建key命名与传统命名风格不一致,请谨慎使用.
 */
public class LdcRpcConstants {
    /**
     * 调用方RPC需要传递单元化参数
     */
    public static final String INTERNAL_KEY_TARGET_APP_NAME   = "_target_app_name";
    /**
     * Keys in this block mix camelCase values such as _currentZone with lower-case ones such as
     * _uid, so callers should use the constant rather than retype the string.
     */
    public static final String INTERNAL_KEY_UID               = "_uid";
    public static final String INTERNAL_KEY_EID               = "_eid";
    /**
     * This is the only key in this class whose value begins with a dot instead of an underscore.
     */
    public static final String HIDDEN_KEY_MONITOR             = ".monitor";
    public static final String INTERNAL_KEY_IS_ELASTIC        = "_isElastic";
    public static final String INTERNAL_KEY_CURRENT_ZONE      = "_currentZone";
    public static final String INTERNAL_KEY_CURRENT_IDC       = "_currentIdc";
    public static final String INTERNAL_KEY_TARGET_ZONE       = "_targetZone";
    public static final String INTERNAL_KEY_TARGET_IDC        = "_targetIdc";
    public static final String INTERNAL_KEY_TARGET_CITY       = "_targetCity";
    //调用方RPC传递弹性服务时需要拼知晓服务名称
    /**
     * 这里需要包含需要弹到的服务名称： 采用 serviceName~uniqueId 保持和UNIT同样的结构
     */
    public static final String INTERNAL_KEY_ELASTIC_SERVICE_NAME = "_beElasticServiceName";
    /**
     * The value is _biz_context and does not follow the constant's name, so only this constant
     * links the two.
     */
    public static final String INTERNAL_KEY_ASYNC_CONTEXT     = "_biz_context";

    public static final String INTERNAL_KEY_ELASTIC_CONTEXT   = "_elastic_context";
    public static final String INTERNAL_KEY_LDC_INFO          = "_ldc_info";

    /*通用的key*/
    public static final String INTERNAL_KEY_IS_ELASTIC_REQ    = "_elastic_req";
    public static final String INTERNAL_KEY_ELASTIC_SERVICE   = "_elastic_service";

    public static final String INTERNAL_KEY_ZPROXY_UID        = "_zproxyUID";
    public static final String INTERNAL_KEY_ZPROXY_TARGET_ZONE = "_zproxyTargetZone";
    public static final String INTERNAL_KEY_ZPROXY_TIMEOUT    = "_zproxyTimeout";
    public static final String INTERNAL_KEY_ZPROXY_VIP        = "_zproxyVip";
    public static final String INTERNAL_KEY_ZPROXY_RPC_TIME_DELAY  = "_zproxyRpcTimeDelay";
    public static final String INTERNAL_KEY_ZPROXY_EID        = "_zproxyEID";
    /**
     * Differs from INTERNAL_KEY_IS_ELASTIC only in its text, _Elastic against _isElastic, so any
     * case-sensitive lookup treats them as separate keys.
     */
    public static final String INTERNAL_KEY_ELASTIC_KEY       = "_Elastic";

}
