/*
 * Service-level configuration source kept in step with DRM. The constructor registers its
 * DrmServiceConfig holder with DRMClient under the service name. It then builds the property
 * delegate and parses the auth rule from the values it holds, and sets inited last so later DRM
 * pushes flow through the holder's setters.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.configuration.impl.PropertiesConfiguration;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.common.utils.StringUtils;
import com.google.gson.Gson;

import java.util.Properties;

/**
 * service层 key-value处理类
 *
 */
public class DrmServiceConfiguration extends AbstractDrmConfiguration {

    /**
     * One Gson instance, shared by all instances because it is static.
     */
    private static final Gson           GSON             = new Gson();

    private DrmServiceConfig           drmServiceConfig = new DrmServiceConfig(this);

    private AuthRuleGroup               authRuleGroup;

    public DrmServiceConfiguration(String serviceName) {
        super(serviceName);
        DRMClient.getInstance().register(drmServiceConfig, DrmUtils.createDrmMetaDataConfig(serviceName));
        initNormalServiceConfig();
        // Parsed after registration, so a rule DRM delivers during register is already stored in
        // the holder.
        initAuthRule();
        drmServiceConfig.setInited(true);
    }

    private void initNormalServiceConfig() {
        String serviceConfigStr = drmServiceConfig.getConfiguration();
        Properties properties = DrmUtils.str2Properties(serviceConfigStr);
        delegateConfig = new PropertiesConfiguration(sourceName, properties);
    }

    public void initAuthRule() {
        String authRuleJson = drmServiceConfig.getAuthRule();
        // Blank or null JSON leaves authRuleGroup as it was: null at first, or the last parsed
        // group after an update.
        if (StringUtils.isNotBlank(authRuleJson)) {
            // Malformed JSON makes Gson throw; during construction that aborts the constructor.
            authRuleGroup = GSON.fromJson(authRuleJson, AuthRuleGroup.class);
        }
    }

    public AuthRuleGroup getAuthRuleGroup() {
        return authRuleGroup;
    }

}
