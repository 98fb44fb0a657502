/*
 * Pushes logging settings, read from system properties or from the given map, into a
 * ConfigurationUtil class that is loaded by reflection through the application class loader.
 * filterProperties first checks the JVM's zone system property, then loads the class and calls
 * each named setter with the parsed value. A key absent from both sources leaves its setter
 * uncalled. The map is returned as given on every normal return, so in a chain this filter only
 * has side effects.
 */
package com.alipay.sofa.runtime.ce.integration.filter;

import com.alipay.sofa.runtime.log.SofaLogger;

import java.lang.reflect.Method;
import java.util.Map;

public class ToolkitCommonLoggingPropertiesHandleFilter implements PropertiesHandleFilter {

    /**
     * These keys are read first as system properties, then from the map; the support-zones key
     * only decides whether the filter runs at all.
     */
    private static final String TOOLKIT_COMMON_LOGGING_ENABLE_ASYNC_LOGGING = "toolkit_common_logging_enable_async_logging";
    private static final String TOOLKIT_COMMON_LOGGING_ASYNC_QUEUE_SIZE     = "toolkit_common_logging_async_queue_size";
    private static final String TOOLKIT_COMMON_LOGGING_ASYNC_QUEUE_LENGTH   = "toolkit_common_logging_async_queue_length";
    private static final String TOOLKIT_COMMON_LOGGING_NEVER_BLOCK          = "toolkit_common_logging_never_block";
    private static final String TOOLKIT_COMMON_LOGGING_USE_SOFT_REFERENCE   = "toolkit_common_logging_use_soft_reference";
    private static final String TOOLKIT_COMMON_LOGGING_SUPPORT_ZONES        = "toolkit_common_logging_support_zones";

    private ClassLoader         appClassLoader;
    private Class               configurationUtilClass;

    public ToolkitCommonLoggingPropertiesHandleFilter(ClassLoader appClassLoader) {
        this.appClassLoader = appClassLoader;
    }

    @Override
    public Map<String, String> filterProperties(Map<String, String> properties) {
        SofaLogger.DEFAULT_LOG
            .info("ToolkitCommonLoggingPropertiesHandleFilter execute.");
        if (!needHandleToolkitLoggingProperties(properties)) {
            SofaLogger.DEFAULT_LOG
                .info("skip ToolkitCommonLoggingPropertiesHandleFilter.");
            return properties;
        }

        try {
            // The true flag runs the class's static initialiser; any failure, including the class
            // being absent, skips all setters and returns the map.
            configurationUtilClass = Class.forName("com.alibaba.common.logging.config.ConfigurationUtil", true,
                    appClassLoader);
            SofaLogger.DEFAULT_LOG.info("get ConfigurationUtil Class success.");
        } catch (Throwable t) {
            if (SofaLogger.DEFAULT_LOG.isDebugEnabled()) {
                SofaLogger.DEFAULT_LOG.debug("get toolkit-common-logging error, version shold higher than 1.10, ", t);
            }
            return properties;
        }
        // Setters run in this order, and if one throws, those before it have already been applied.
        // app_name is read as a literal key.
        reflectSetAttribute(properties, configurationUtilClass, "setAsyncLogging", boolean.class,
                TOOLKIT_COMMON_LOGGING_ENABLE_ASYNC_LOGGING);
        reflectSetAttribute(properties, configurationUtilClass, "setNeverBlock", boolean.class,
                TOOLKIT_COMMON_LOGGING_NEVER_BLOCK);
        reflectSetAttribute(properties, configurationUtilClass, "setAppName", String.class,
                "app_name");
        reflectSetAttribute(properties, configurationUtilClass, "setSoftReference",
                boolean.class, TOOLKIT_COMMON_LOGGING_USE_SOFT_REFERENCE);
        reflectSetAttribute(properties, configurationUtilClass, "setAsyncQueueSize", int.class,
                TOOLKIT_COMMON_LOGGING_ASYNC_QUEUE_SIZE);
        reflectSetAttribute(properties, configurationUtilClass, "setAsyncQueueLength", int.class,
                TOOLKIT_COMMON_LOGGING_ASYNC_QUEUE_LENGTH);

        return properties;
    }

    private void reflectSetAttribute(Map<String, String> properties, Class clazz, String methodName,
                                     Class parameterType, String configName) {
        Method method = null;
        try {
            // A missing setter is not an error: it is logged at debug level and only that setting
            // is skipped.
            method = clazz.getMethod(methodName, parameterType);
        } catch (Throwable t) {
            if (SofaLogger.DEFAULT_LOG.isDebugEnabled()) {
                SofaLogger.DEFAULT_LOG.debug("get method " + methodName + " error, ", t);
            }
            return;
        }
        try {
            // A system property wins over the map entry; null from both means the setter is not
            // called.
            String configValue = getPropertyFromSystemOrSofaConfig(properties, configName);
            if (configValue != null) {
                method.invoke(clazz, getValue(configValue, parameterType));
                SofaLogger.DEFAULT_LOG.info("ToolkitCommonLoggingPropertiesHandleFilter: " + methodName
                                            + " to " + configValue.trim() + ".");
            }
        } catch (Throwable t) {
            // Parse and invoke failures, such as a queue size of "abc", are wrapped and propagate
            // out of filterProperties.
            throw new RuntimeException(t);
        }
    }

    /**
     * int values are parsed after trimming, so " 5" reads as 5. Booleans are trimmed,
     * and anything other than "true" in any case becomes false.
     */
    private Object getValue(String configValue, Class clazz) {
        // Only int, String and boolean are mapped; String values keep their surrounding
        // whitespace, though the log line prints them trimmed.
        if (clazz == int.class) {
            return Integer.parseInt(configValue.trim());
        }
        if (clazz == String.class) {
            return configValue;
        }
        if (clazz == boolean.class) {
            return Boolean.parseBoolean(configValue.trim());
        }
        throw new RuntimeException("not support class type.");
    }

    private boolean needHandleToolkitLoggingProperties(Map<String, String> properties) {
        String supportZones = getPropertyFromSystemOrSofaConfig(properties,
                TOOLKIT_COMMON_LOGGING_SUPPORT_ZONES);
        // Returns false when the zone property is unset or empty, and true when no support zones
        // are configured. Otherwise it is true only on a case-insensitive match with a
        // comma-separated entry: zone "z1" with support zones "Z1, Z2" splits to "Z1" and " Z2",
        // trims them, and matches the first.
        String selfZone = System.getProperty("com.alipay.ldc.zone");

        if (selfZone == null || selfZone.length() == 0) {
            return false;
        }

        if (supportZones == null || supportZones.length() == 0) {
            return true;
        }

        String[] supportZoneList = supportZones.split(",");
        for (String supportZone : supportZoneList) {
            if (selfZone.equalsIgnoreCase(supportZone.trim())) {
                return true;
            }
        }

        return false;
    }

    private String getPropertyFromSystemOrSofaConfig(Map<String, String> properties, String key) {
        // System properties override the map for every key read through here, including app_name.
        String value = System.getProperty(key);
        if (value != null) {
            return value;
        }
        return properties.get(key);
    }
}
