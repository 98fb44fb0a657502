/*
 * Defines fixed logger names and builds four static SLF4J loggers from them through
 * DynamicLoggerFactory when the class initializes. The command helpers write only to the command
 * logger, so callers need no logger of their own. DynamicLoggerFactory must therefore be usable
 * before this class is first touched.
 */
package com.alipay.sofa.dynamic.module.log;

import org.slf4j.Logger;

public class DynamicLogger {
    public static final String DYNAMIC_MODULE_RUNTIME_SPACE    = "com.alipay.sofa.dynamic.module.runtime";

    /**
     * 默认动态模块Logger
     */
    public static final String DYNAMIC_MODULE_DEFAULT_LOG_NAME = "com.alipay.sofa.dynamic.module";

    /**
     * 命令相关Logger
     */
    public static final String DYNAMIC_MODULE_COMMAND_LOG_NAME = "DYNAMIC-MODULE-COMMAND-LOGGER";

    /**
     * 编码相关Logger
     */
    public static final String DYNAMIC_MODULE_CODEC_LOG_NAME   = "com.alipay.sofa.dynamic.module.core.service.codec";

    /**
     * 模块管理器Logger
     */
    public static final String DYNAMIC_MODULE_MANAGER_LOG_NAME = "com.alipay.sofa.dynamic.module.integration.manager";

    /**
     * 默认
     */
    public static final Logger DYNAMIC_MODULE_DEFAULT_LOGGER   = DynamicLoggerFactory
                                                                   .getLogger(DYNAMIC_MODULE_DEFAULT_LOG_NAME);

    /**
     * 命令相关Logger
     */
    public static final Logger DYNAMIC_MODULE_COMMAND_LOGGER   = DynamicLoggerFactory
                                                                   .getLogger(DYNAMIC_MODULE_COMMAND_LOG_NAME);

    /**
     * 编码相关Logger
     */
    public static final Logger DYNAMIC_MODULE_CODEC_LOGGER     = DynamicLoggerFactory
                                                                   .getLogger(DYNAMIC_MODULE_CODEC_LOG_NAME);

    /**
     * 模块管理器Logger
     */
    public static final Logger DYNAMIC_MODULE_MANAGER_LOGGER   = DynamicLoggerFactory
                                                                   .getLogger(DYNAMIC_MODULE_MANAGER_LOG_NAME);

    /**
     * Each helper forwards msg unchanged to DYNAMIC_MODULE_COMMAND_LOGGER, so whether anything is
     * printed depends on that logger's configured level.
     */
    public static void commandInfo(String msg) {
        DYNAMIC_MODULE_COMMAND_LOGGER.info(msg);
    }

    /**
     * Passing e as the final argument makes SLF4J record its stack trace with the message.
     */
    public static void commandError(String msg, Throwable e) {
        DYNAMIC_MODULE_COMMAND_LOGGER.error(msg, e);
    }

    public static void commandWarn(String msg) {
        DYNAMIC_MODULE_COMMAND_LOGGER.warn(msg);
    }

    /**
     * Same as the single-argument warn, but also records the throwable's stack trace.
     */
    public static void commandWarn(String msg, Throwable e) {
        DYNAMIC_MODULE_COMMAND_LOGGER.warn(msg, e);
    }
}
