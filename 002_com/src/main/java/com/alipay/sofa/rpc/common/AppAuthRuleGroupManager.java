/*
 * Lazily creates one process-wide holder of the application's rule group and registers its dynamic
 * config on the first getInstance call. getAuthRuleGroup then returns whatever that config
 * currently holds.
 */
package com.alipay.sofa.rpc.common;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.rpc.auth.AuthRuleGroup;
import com.alipay.sofa.rpc.config.DrmAppAuthRuleConfig;
import com.alipay.sofa.rpc.dynamic.drm.DrmUtils;

/**
 * 应用级访问规则：服务没有生效的规则时使用。规则为动态配置资源（id 为应用名，sofa.app.name）的 authRule 属性
 */
public class AppAuthRuleGroupManager {

    private final DrmAppAuthRuleConfig drmAppAuthRuleConfig = new DrmAppAuthRuleConfig();

    private AppAuthRuleGroupManager() {
        // Read once at construction, so the application name must be configured before the first
        // getInstance call.
        String appName = RpcConfigs.getStringValue("sofa.app.name");
        DRMClient.getInstance().register(drmAppAuthRuleConfig, DrmUtils.createDrmMetaDataConfig(appName));
    }

    private static class SingletonClassInstance {
        private static final AppAuthRuleGroupManager INSTANCE = new AppAuthRuleGroupManager();
    }

    public static AppAuthRuleGroupManager getInstance() {
        return SingletonClassInstance.INSTANCE;
    }

    public AuthRuleGroup getAuthRuleGroup() {
        return drmAppAuthRuleConfig.getAuthRuleGroup();
    }
}
