/*
 * Seeds the system properties that logging reads: logging.path, file.encoding and
 * logging.level.com.alipay.sofa.rpc. Each is written only when it is missing (for logging.path and
 * the level, also when it is empty), so values already present are kept. Candidate values come
 * from the SOFA framework configuration through getFrameworkProperty, falling back to a computed
 * log root or to info.
 */
package com.alipay.sofa.rpc.integration.log;

import com.alipay.sofa.runtime.spi.SofaFramework;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.google.common.base.Strings;

import java.io.File;

/**
 * Rpc相关的日志空间管理器
 */
public class RpcLogSpaceManager {

    /**
     * 初始化日志
     */
    public static void initCloudengineLogConfig() {
        // 配置日志
        String existedLoggingRoot = (String) System.getProperties().get("logging.path");
        if (Strings.isNullOrEmpty(existedLoggingRoot)) {
            // processLogRoot runs as the default argument before the framework is consulted, so
            // the logs/rpc directory is created even when the configuration supplies its own
            // loggingRoot.
            String loggingRoot = getFrameworkProperty("loggingRoot", processLogRoot());
            System.getProperties().put("logging.path", loggingRoot);
        }

        // Only a null value counts as unset here; an empty file.encoding is left as it is.
        if (System.getProperty("file.encoding") == null) {
            System.setProperty("file.encoding", "UTF-8");
        }

        String rpcLogLevelKey = "logging.level.com.alipay.sofa.rpc";
        String rpcLoggingLevel = System.getProperty(rpcLogLevelKey);
        if (Strings.isNullOrEmpty(rpcLoggingLevel)) {
            rpcLoggingLevel = getFrameworkProperty(rpcLogLevelKey, "info");
            System.getProperties().put(rpcLogLevelKey, rpcLoggingLevel);
        }
    }

    /**
     * 处理日志根目录
     *
     * @return 根目录
     */
    private static String processLogRoot() {
        // 设置变量值
        String loggingRoot = System.getProperty("logger.rootpath");
        if (Strings.isNullOrEmpty(loggingRoot)) {
            loggingRoot = System.getProperty("user.home").replace("\\", "/");
        }
        loggingRoot += "/logs";

        File file = new File(loggingRoot + "/" + "rpc");
        if (!file.exists()) {
            file.mkdirs();
        }
        return loggingRoot;
    }

    /**
     * 获取配置项
     *
     * @param key          key
     * @param defaultValue 默认value
     * @return 非空value
     */
    private static String getFrameworkProperty(String key, String defaultValue) {
        // Each missing link (no framework in the holder, no configuration, or a null or empty
        // entry) yields the default, so the result is non-empty whenever the default is.
        SofaFramework FRAMEWORK = SofaFrameworkHolder.sofaFramework;
        if (FRAMEWORK == null) {
            return defaultValue;
        }

        SofaFrameworkConfiguration configuration = FRAMEWORK.getSofaFrameworkConfiguration();
        if (configuration == null) {
            return defaultValue;
        }

        String value = configuration.getConfig(key);
        return Strings.isNullOrEmpty(value) ? defaultValue : value;
    }
}
