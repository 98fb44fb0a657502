/*
 * DRM-bound holder for an application's configuration string. Once inited is true, each new value
 * is also pushed into the linked DrmAppConfiguration.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;

/**
 * DRM中 对应smartsdk模式的一个应用下启动类下的configuration属性配置
 */
@DResource(id = "none")
public class DrmAppConfig extends DrmConfig {

    /**
     * 应用配置信息字符串
     */
    @DAttribute
    private String configuration;

    public DrmAppConfig(DrmAppConfiguration drmServiceConfiguration) {
        this.drmConfiguration = drmServiceConfiguration;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        // While inited is false, during first registration, a new value is only stored.
        // DrmAppConfiguration reads that value itself and then sets inited.
        if (inited) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received app config changed event. new configuration = {}", configuration);
            }
            drmConfiguration.updateConfiguration(configuration);
        }
    }
}
