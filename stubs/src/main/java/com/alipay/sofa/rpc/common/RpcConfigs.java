/* Stand-in for the RPC core's settings: read from the system properties. */
package com.alipay.sofa.rpc.common;

public class RpcConfigs {

    public static String getStringValue(String key) {
        // This stub reads only system properties; the RPC core also loads its bundled default
        // settings.
        return System.getProperty(key);
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrDefaultValue(String key, T defaultValue) {
        String value = System.getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        if (defaultValue instanceof Integer) {
            return (T) Integer.valueOf(value.trim());
        } else if (defaultValue instanceof Boolean) {
            return (T) Boolean.valueOf(value.trim());
        } else if (defaultValue instanceof Long) {
            return (T) Long.valueOf(value.trim());
        }
        return (T) value;
    }

    public static boolean getBooleanValue(String key, boolean defaultValue) {
        return getOrDefaultValue(key, defaultValue);
    }

    public static int getIntValue(String key, int defaultValue) {
        return getOrDefaultValue(key, defaultValue);
    }
}
