package com.alipay.sofa.registry.client.judge;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;

/**
 *
 * @description server Judge Manager
 */
public interface ServerJudgeManager {

    /**
     * 注册中心是否可用
     * @param config RegistryClientConfig
     * @return boolean
     */
    boolean available(RegistryClientConfig config);
}
