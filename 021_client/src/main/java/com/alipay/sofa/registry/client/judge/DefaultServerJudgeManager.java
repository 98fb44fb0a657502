/*
 * Checks a standard registry's health with an HTTP GET to /api/servers/alive on the configured
 * endpoint and port, sending env, zone, data center, app name and instance id as parameters. Only
 * a body equal to OK counts as available.
 */
package com.alipay.sofa.registry.client.judge;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;
import com.alipay.sofa.registry.client.log.LoggerFactory;
import com.alipay.sofa.registry.client.util.HttpClientUtils;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;

/**
 *
 * @description Registry Judge Manager
 */
public class DefaultServerJudgeManager implements ServerJudgeManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultServerJudgeManager.class);
    @Override
    public boolean available(RegistryClientConfig config) {
        // 注册中心健康检查
        String url = String.format("http://%s:%d/api/servers/alive",
                config.getRegistryEndpoint(), config.getRegistryEndpointPort());
        // Every exception from the request is caught and logged, so a failed call yields false
        // rather than an exception.
        try {
            Map<String, String> params = new HashMap<>();
            params.put("env", config.getEnv());
            params.put("zone", config.getZone());
            params.put("dataCenter", config.getDataCenter());
            params.put("appName", config.getAppName());
            params.put("instanceId", config.getInstanceId());
            String result = HttpClientUtils.get(url, params, config);
            // The match ignores case, so ok or Ok also pass; a null result does not.
            if ("OK".equalsIgnoreCase(result)) {
                logger.info("[judge] registry server is available", result);
                return true;
            }
            logger.warn("[judge] registry server response is {}", result);
        } catch (Exception e) {
            logger.error("[judge] check server status error", e);
        }
        return false;
    }
}
