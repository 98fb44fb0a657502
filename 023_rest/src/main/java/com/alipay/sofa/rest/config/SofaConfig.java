/*
 * Resolves REST configuration values through one static SofaRestConfig and caches the deployed
 * application name. When isSofaEnv is true, get lazily installs a lookup that reads the
 * AppConfiguration of getAppName() through SofaRuntimeAdapter. Otherwise only a config given to
 * setSofaRestConfig is read, and without one the result is null.
 */
package com.alipay.sofa.rest.config;

import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.google.common.base.Preconditions;

import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * @Description: config to get project environment config
 */
public class SofaConfig {
    private static boolean      isSofaEnv     = true;

    private static boolean      isSofaBootEnv = false;
    private static String       appName;
    private static SofaRestConfig sofaRestConfig   = null;

    public static <T> T get(String key) {
        return get(key, "");
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(String key, String defaultValue) {
        if (isSofaEnv) {
            if (sofaRestConfig == null) {
                sofaRestConfig = new SofaRestConfig() {
                    @Override
                    public String getProperty(String key, String defaultValue) {
                        AppConfiguration appConfig = SofaRuntimeAdapter
                            .getAppConfiguration(SofaConfig.getAppName());
                        // With no AppConfiguration for the app, the result is null, not
                        // defaultValue.
                        return appConfig != null ? appConfig.getPropertyValue(key, defaultValue)
                            : null;
                    }
                };
            }

            // Unchecked cast: the value is a String or null, so a caller that binds T to another
            // type gets a ClassCastException where it uses the result.
            return (T) sofaRestConfig.getProperty(key, defaultValue);
        }

        if (sofaRestConfig != null) {
            return (T) sofaRestConfig.getProperty(key, defaultValue);
        }
        return null;
    }

    public static String getAppName() {
        // A null result from getAppName0 is not cached, so the lookup repeats on later calls until
        // a name is found or set.
        if (appName == null) {
            appName = getAppName0();
        }

        return appName;
    }

    private static String getAppName0() {
        if (SofaRuntimeAdapter.getFramework() != null) {
            Set<String> appNames = SofaRuntimeAdapter.getFramework().getSofaFrameworkAppNames();
            if (appNames != null && appNames.size() > 0) {
                // Two or more deployed apps make checkState throw IllegalStateException; exactly
                // one app yields its name.
                Preconditions.checkState(appNames.size() == 1,
                    "Multi applications deployment is not supported now!");
                return appNames.iterator().next();
            }
        }

        return null;
    }

    public static void setAppName(String appName) {
        if (StringUtils.isNotBlank(appName)) {
            SofaConfig.appName = appName;
        }
    }

    public static void setIsSofaEnv(boolean isSofaEnv) {
        SofaConfig.isSofaEnv = isSofaEnv;
    }

    public static void setSofaRestConfig(SofaRestConfig sofaRestConfig) {
        SofaConfig.sofaRestConfig = sofaRestConfig;
    }

    public static boolean isSofaBootEnv() {
        return isSofaBootEnv;
    }

    public static void setSofaBootEnv(boolean isSofaBootEnv) {
        SofaConfig.isSofaBootEnv = isSofaBootEnv;
    }
}
