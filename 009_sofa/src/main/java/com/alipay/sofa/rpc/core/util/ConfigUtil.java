/*
 * Reads config/rpc-config.properties from the class path once, when the class loads, and merges it
 * with the system properties on every lookup, with the system properties winning. Lookups trim
 * values and fall back to the default when a key is missing or blank. The three-argument form asks
 * the application's settings first.
 */
package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;

import java.io.InputStream;
import java.util.Properties;

/**
 * RPC settings: the file config/rpc-config.properties on the class path, overridden by system
 * properties; application settings first where an application is named.
 */
public class ConfigUtil {

    private static final String     CONFIG_FILE                 = "config/rpc-config.properties";

    private static final String     MAX_ADDRESS_WAIT_TIME       = "rpc_max_address_wait_time";

    private static final int        DEFAULT_MAX_ADDRESS_WAIT_TIME = 30000;

    /**
     * Loaded once at class initialization, so later edits to the file are not seen.
     */
    private static final Properties FILE_CONFIG                 = loadFileConfig();

    private static Properties loadFileConfig() {
        Properties properties = new Properties();
        InputStream in = ConfigUtil.class.getClassLoader().getResourceAsStream(CONFIG_FILE);
        if (in != null) {
            try {
                properties.load(in);
            } catch (Exception e) {
                // an unreadable file counts as empty
            } finally {
                try {
                    in.close();
                } catch (Exception e) {
                    // ignore
                }
            }
        }
        return properties;
    }

    public static Properties getConfig() {
        Properties properties = new Properties();
        properties.putAll(FILE_CONFIG);
        // Added second so that system properties replace file values with the same key; a new copy
        // is built on each call.
        properties.putAll(System.getProperties());
        return properties;
    }

    public static String getPropertyConfig(String key, String defaultValue) {
        String value = getConfig().getProperty(key);
        // For example, "  " gives the default and " 5 " gives "5".
        return value == null || value.trim().length() == 0 ? defaultValue : value.trim();
    }

    public static boolean getPropertyConfig(String key, boolean defaultValue) {
        String value = getPropertyConfig(key, (String) null);
        // Any non-blank value other than "true", in any case, gives false rather than the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The application's setting, else the RPC setting, else the default.
     */
    public static String getPropertyConfig(String appName, String key, String defaultValue) {
        String value = appName == null ? null : SofaRuntimeAdapter.getAppProperty(appName, key,
            null);
        // A non-null application value is returned as it is, untrimmed and even when blank.
        return value != null ? value : getPropertyConfig(key, defaultValue);
    }

    public static int getMaxAddressWaitTime() {
        // Falls back to 30000 when the key is unset; a value that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(getPropertyConfig(MAX_ADDRESS_WAIT_TIME,
            String.valueOf(DEFAULT_MAX_ADDRESS_WAIT_TIME)));
    }
}
