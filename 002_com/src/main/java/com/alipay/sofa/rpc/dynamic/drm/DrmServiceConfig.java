/*
 * DRM-bound holder for a service's configuration string and auth-rule JSON. Once inited is true, a
 * new configuration replaces the service's properties, and a new auth rule is parsed into its rule
 * group again.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;

/**
 * DRM中 对应smartsdk模式的servicename属性下的两个配置
 *
 */
@DResource(id = "none")
public class DrmServiceConfig extends DrmConfig{

    /**
     * 服务配置信息字符串
     */
    @DAttribute
    private String configuration;

    /**
     * 鉴权规则JSON字符串
     */
    @DAttribute
    private String authRule;

    /**
     * Only a DrmServiceConfiguration is accepted, so the cast in setAuthRule always holds.
     */
    public DrmServiceConfig(DrmServiceConfiguration drmServiceConfiguration) {
        this.drmConfiguration = drmServiceConfiguration;
    }

    public String getConfiguration() {
        return configuration;
    }

    public void setConfiguration(String configuration) {
        this.configuration = configuration;
        // Before inited, values delivered during registration are only stored;
        // DrmServiceConfiguration reads them in its constructor.
        if (inited) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received service config changed event. new configuration = {}", configuration);
            }
            drmConfiguration.updateConfiguration(configuration);
        }
    }

    public String getAuthRule() {
        return authRule;
    }

    public void setAuthRule(String authRule) {
        this.authRule = authRule;
        // initAuthRule ignores a blank rule, so clearing the rule here keeps the previously parsed
        // group.
        if (inited) {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received auth rule changed event. new auth rule = {}", authRule);
            }
            ((DrmServiceConfiguration)drmConfiguration).initAuthRule();
        }
    }
}
