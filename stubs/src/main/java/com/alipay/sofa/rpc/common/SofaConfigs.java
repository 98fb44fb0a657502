/* Stand-in for the RPC core's container-level settings: system properties, else environment variables. */
package com.alipay.sofa.rpc.common;

public class SofaConfigs {

    public static String getStringValue(String key, String defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            value = System.getenv(key);
        }
        return value == null ? defaultValue : value;
    }

    public static int getIntegerValue(String key, int defaultValue) {
        String value = getStringValue(key, null);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        String value = getStringValue(key, null);
        return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
    }
}
