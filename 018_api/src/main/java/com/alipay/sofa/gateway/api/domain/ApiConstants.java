package com.alipay.sofa.gateway.api.domain;

/**
 * 常量类
 * 
 */
public class ApiConstants {

    /**
     * business param header name
     */
    public static final String BIZ_PARAM_NAME = "params";

    /**
     * api method
     */
    public static final String     METHOD                        = "x-method";

    /**
     * timestamp name
     */
    public static final String     TIMESTAMP                     = "timestamp";

    /**
     * api version
     */
    public static final String     VERSION                       = "x-version";

    /**
     * charset name
     */
    public static final String     CHARSET                       = "x-charset";

    /**
     * 格式化时间
     */
    public static final String     DATE_TIME_FORMAT              = "yyyy-MM-dd HH:mm:ss";

    /**
     * 时区
     */
    public static final String     DATE_TIMEZONE                 = "GMT+8";

    /**
     * charset UTF-8
     */
    public static final String     CHARSET_UTF8                  = "UTF-8";

    /**
     * sdk版本
     */
    public static final String     SDK_VERSION                   = "alipay-sdk-java-dynamicVersionNo";

    /**
     * mosn返回的alipay状态码
     */
    public static final String     MOSN_RESULT_CODE_HEADER       = "x-teldanix-status";

    /**
     * mosn返回的alipay状态码描述
     */
    public static final String     MOSN_RESULT_MESSAGE_HEADER    = "x-teldanix-message";

    /**
     * mosn返回的alipay状态码-新
     */
    public static final String     MOSN_RESULT_CODE_HEADER_NEW = "x-teldanix-Result-Status";

    /**
     * mosn返回的alipay状态码描述-新
     */
    public static final String     MOSN_RESULT_MESSAGE_HEADER_NEW = "x-teldanix-memo";

    /**
     * traceID
     */
    public static final String     TRACE_ID                      = "x-teldanix-trace-id";

    /**
     * 客户端ip
     */
    public static final String     MOSNG_CLIENT_IP               = "X-Mosng-Client-IP";

    /**
     * traceID min length
     */
    public static final int        TRACE_LENGTH                  = 32;

    /**
     * 连接超时时间 5秒
     */
    public static final int        DEFAULT_CONNECT_TIMEOUT_MS    = 5000;

    /**
     * 读取超时时间 10秒
     */
    public static final int        DEFAULT_READ_TIMEOUT_MS       = 10000;

    /**
     * 签名校验开关。
     */
    public static final String     CHECK_SIGN_FLAG               = "com.alipay.teldanix.checkSign";
}
