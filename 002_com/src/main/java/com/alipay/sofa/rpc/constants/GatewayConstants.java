/*
 * String keys and fixed values for gateway settings: datacenter and instance-id property names,
 * the gateway host, auth flag, AK/SK keys, header names, an auth error type code, a protocol byte,
 * and invoke and connection timeouts. The fields are only read; nothing here computes or changes
 * them.
 */
package com.alipay.sofa.rpc.constants;

public class GatewayConstants {
    public static final String    DATACENTER_NAME        = "com.alipay.ldc.datacenter";
    public static final String    INSTANCE_ID_NAME       = "com.alipay.instanceid";

    public static final String    GATEWAY_HOST           = "gateway.host";
    /**
     * 是否已经鉴权
     */
    public static final String    AUTHED_KEY             = "gateway.authed";
    /**
     * 网关AK
     */
    public static final String    GATEWAY_AK             = "gateway.ak";

    /**
     * 网关SK
     */
    public static final String    GATEWAY_SK             = "gateway.sk";

    public static final int       AUTH_ERROR_TYPE        = 300;

    public static final String    CONTENT_TYPE           = "content-type";

    public static final String    HOST                   = "host";

    /**
     * Byte.parseByte reads "11" as decimal, so this equals 11 and can be compared directly with a
     * protocol byte.
     */
    public static final byte      PB_PROTOCOL            = Byte.parseByte("11");

    public static final int       INVOKE_TIMEOUT         = 3000;

    public static final int       CONNECTION_TIMEOUT     = 3000;

}
