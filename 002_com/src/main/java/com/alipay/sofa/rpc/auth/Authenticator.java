package com.alipay.sofa.rpc.auth;

import com.alipay.sofa.rpc.core.request.SofaRequest;

/**
 * 服务端鉴权认证器
 *
 */
public interface Authenticator {

    /**
     * 源端流量打标源应用id
     */
    String KEY_SOURCE_APP_ID = "source.application.id";

    /**
     * 源端ip
     */
    String KEY_SOURCE_IP = "source.connection.ip";

    /**
     * 目的端流量打标应用id
     */
    String KEY_DEST_APP_ID = "destination.application.id";

    /**
     * 目标端应用接口名
     */
    String KEY_DEST_SERVICE_NAME = "destination.service.name";

    /**
     * 目标端应用方法名
     */
    String KEY_DEST_METHOD_NAME = "destination.method.name";

    /**
     * auth请求token验证返回的true的appname头，用于向consumer返回appname信息
     */
    String HEAD_VERIFY_APP_NAME = "rpc_auth_verify_app_name";


    /**
     * OBSERVER 为观测模式, 记录日志
     */
    String OBSERVER_MODE = "OBSERVER";

    /**
     * BLACKLIST 为黑名单
     */
    String BLACKLIST = "BLACKLIST";

    /**
     * WHITELIST 为白名单
     */
    String WHITELIST = "WHITELIST";

    /**
     * RULE_SEPARATOR 为鉴权规则中的分隔符
     */
    String RULE_SEPARATOR = ",";
    /**
     * 拦截结果: 拦截
     */
    String RESULT_FORBIDDEN = "FORBIDDEN";
    /**
     * 拦截结果: 放行
     */
    String RESULT_PASS = "PASS";

    /**
     * 鉴权类型：身份校验
     */
    String IDENTITYVERIFY = "IDENTITYVERIFY";

    /**
     * 鉴权方法
     *
     * @param sofaRequest sofaRequest
     * @return true: 鉴权通过，不需要拦截 false 需要拦截
     */
    boolean authenticate(SofaRequest sofaRequest);
}
