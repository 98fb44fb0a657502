package com.alipay.sofa.rpc.common;

/**
 * 路由相关配置
 */
public class RouteUtil {

    /**
     * 单元化路由的 zone 管理服务地址，取自配置 zonemng_zone_url
     */
    public static String getConfigZmgUrl() {
        return RpcConfigs.getStringValue("zonemng_zone_url");
    }
}
