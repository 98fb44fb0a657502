/*
 * Fills in logging-related JVM system properties before REST startup, and only where they are
 * absent: the REST log level, logging.path and file.encoding. Values already present are never
 * overwritten.
 */
package com.alipay.sofa.rest.integration.ce.log;

import com.alipay.sofa.rest.common.RestConstants;
import com.alipay.sofa.rest.config.SofaRuntimeAdapter;

import java.io.File;

import org.springframework.util.StringUtils;

/**
 * 处理CE日志规范
 *
 */
public class CloudengineLogSpaceManager {

    public static void initCloudengineLogConfig() {

        //启动前必须先处理日志问题
        String restLogLevelKey = "logging.level.com.alipay.sofa.rest";
        String realLoggingLevel = System.getProperty(restLogLevelKey);
        // Precedence: existing property, then the restLogLevel system property, then the framework
        // property, then "info"; with none set, the level becomes "info".
        if (!StringUtils.hasText(realLoggingLevel)) {
            //先取框架配置，系统属性优先
            realLoggingLevel = SofaRuntimeAdapter.getFrameworkProperty("restLogLevel", "info");
            if (System.getProperty("restLogLevel") != null) {
                realLoggingLevel = System.getProperty("restLogLevel");
            }
            System.setProperty(restLogLevelKey, realLoggingLevel);
        }

        //1.1.设置 logging.path logging的路径
        final String existedLoggingRoot = (String) System.getProperties().get("logging.path");
        // Both null and blank values count as unset here.
        if (!StringUtils.hasText(existedLoggingRoot)) {
            String loggingRoot = SofaRuntimeAdapter.getFrameworkProperty("loggingRoot",
                RestConstants.LOGGING_ROOT_DEFAULT);
            //默认使用 user.home/logs
            if (loggingRoot == null || loggingRoot.isEmpty()) {
                // For example, user.home "/home/admin" on a "/" separator system gives
                // "/home/admin/logs".
                loggingRoot = System.getProperty("user.home") + File.separator + "logs";
            }
            System.setProperty("logging.path", loggingRoot);
        }

        //1.2.设置默认编码
        if (System.getProperty("file.encoding") == null) {
            System.setProperty("file.encoding", "UTF-8");
        }

    }
}
