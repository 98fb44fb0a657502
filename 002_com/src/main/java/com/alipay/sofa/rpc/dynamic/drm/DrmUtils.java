/*
 * Helpers for DRM: they build the resource metadata used to register holders, and parse
 * properties-format strings.
 */
package com.alipay.sofa.rpc.dynamic.drm;

import com.alipay.drm.client.api.model.Config;
import com.alipay.sofa.rpc.common.utils.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

public class DrmUtils {

    private static final String REGION   = "sofa";
    private static final String APP_NAME = "config";

    /**
     * Every id shares the same fixed region and app name; only the id tells app and service
     * resources apart.
     */
    public static Config createDrmMetaDataConfig(String id) {
        Config config = new Config();
        config.setRegion(REGION);
        config.setAppName(APP_NAME);
        config.setId(id);
        return config;
    }

    public static Properties str2Properties(String propertiesStr) {
        Properties proper = new Properties();
        // Blank or null input returns empty Properties, never null.
        if (StringUtils.isBlank(propertiesStr)) {
            return proper;
        }
        try {
            proper.load(new StringReader(propertiesStr));
        } catch (IOException e) {
            // return whatever was loaded before the failure
        }
        // On a read failure, the keys loaded before it are returned; otherwise this is the fully
        // parsed key=value set.
        return proper;

    }
}
