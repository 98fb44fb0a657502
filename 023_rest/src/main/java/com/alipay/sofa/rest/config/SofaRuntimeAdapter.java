/*
 * Wraps access to the SofaFramework held by SofaFrameworkHolder. It returns a fallback instead of
 * failing when the framework, its configuration or an app's runtime context is absent. SofaConfig
 * uses getAppConfiguration for its default lookup.
 */
package com.alipay.sofa.rest.config;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.common.base.Strings;

/**
 * To adapt different versions of sofa runtime spi
 */
public class SofaRuntimeAdapter {

    /**
     * Cache sofa framework
     */
    private static SofaFramework FRAMEWORK = SofaFrameworkHolder.sofaFramework;

    /**
     * Returns the reference read from SofaFrameworkHolder when this class was initialized; a later
     * change to the holder is not seen here.
     */
    public static SofaFramework getFramework() {
        return FRAMEWORK;
    }

    public static String getFrameworkProperty(String key, String defaultValue) {
        if (getFramework() == null) {
            return defaultValue;
        }

        SofaFrameworkConfiguration configuration = getFramework().getSofaFrameworkConfiguration();
        if (configuration == null) {
            return defaultValue;
        }

        String value = configuration.getConfig(key);
        // An empty string counts as unset, like null, and yields defaultValue.
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }

    public static AppConfiguration getAppConfiguration(String appName) {
        if (FRAMEWORK == null) {
            return null;
        }

        SofaRuntimeContext runtimeContext = FRAMEWORK.getSofaRuntimeContext(appName);
        if (runtimeContext == null) {
            return null;
        }

        return runtimeContext.getAppConfiguration();
    }

}
