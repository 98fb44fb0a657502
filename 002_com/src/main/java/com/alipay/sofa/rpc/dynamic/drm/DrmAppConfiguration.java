/*
 * Application-level configuration source kept in step with DRM. The constructor registers the
 * DrmAppConfig holder with DRMClient under the app name and builds the delegate from the value it
 * holds. Only after that does it enable live updates.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.sofa.configuration.impl.PropertiesConfiguration;

import java.util.Properties;

/**
 * 应用层 key-value处理类
 *
 */
public class DrmAppConfiguration extends AbstractDrmConfiguration {

    /**
     * Initialized after the super call and before the constructor body, so the holder exists when
     * it is registered.
     */
    private DrmAppConfig drmAppConfig = new DrmAppConfig(this);

    public DrmAppConfiguration(String appName) {
        super(appName);
        DRMClient.getInstance().register(drmAppConfig, DrmUtils.createDrmMetaDataConfig(appName));
        initAppNormalConfig();
        // Set last, so updates arriving during registration are not pushed into a delegate that
        // does not exist yet.
        drmAppConfig.setInited(true);
    }

    private void initAppNormalConfig() {
        String appConfigStr = drmAppConfig.getConfiguration();
        Properties properties = DrmUtils.str2Properties(appConfigStr);
        delegateConfig = new PropertiesConfiguration(sourceName, properties);
    }

}
