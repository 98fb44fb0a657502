/*
 * Static auth constants plus a switch that is re-read on each call.
 */
package com.alipay.sofa.rpc.common;

/**
 * 鉴权相关常量与开关
 */
public class AuthConstants {

    /**
     * 身份代理（mist）地址的配置项
     */
    public static final String MIST_IDENTITY_HOST = "MIST_IDENTITY_HOST";

    /**
     * 配置了身份代理地址（系统属性或环境变量）时才启用身份凭证的获取与校验
     */
    public static boolean enabledMist() {
        String host = System.getProperty(MIST_IDENTITY_HOST);
        // The system property wins; the environment variable is consulted only when the property
        // is missing or empty.
        if (host == null || host.isEmpty()) {
            host = System.getenv(MIST_IDENTITY_HOST);
        }
        return host != null && !host.isEmpty();
    }
}
