/*
 * Builds the client logger once, in the static initializer. Blank log path, level and encoding
 * system properties are filled with defaults, then the client log space is initialised and the
 * client logger cached.
 */
package com.alipay.sofa.openmeta.client.log;

import com.alipay.openmeta.utils.Arguments;
import com.alipay.sofa.sofamq.com.shade.alipay.sofa.common.log.MultiAppLoggerSpaceManager;

import org.slf4j.Logger;

public class LoggerFactory {

    private static Logger clientLogger;

    static {
        // Runs before the log space is initialised, so the defaults are already set by then.
        initLogConfig();
        MultiAppLoggerSpaceManager.init(LoggerConfigConstants.CLIENT_LOG_SPACE, null);
        initLogger();
    }

    private static void initLogConfig() {
        String logPath = System.getProperty(LoggerConfigConstants.LOG_PATH_PROPERTY);
        String logLevel = System.getProperty(LoggerConfigConstants.LOG_LEVEL_PROPERTY);
        String logEncode = System.getProperty(LoggerConfigConstants.LOG_ENCODE_PROPERTY);

        // Only blank values are replaced, so properties set by the application take precedence.
        if (Arguments.isBlank(logPath)) {
            System.setProperty(LoggerConfigConstants.LOG_PATH_PROPERTY,
                LoggerConfigConstants.LOG_PATH_DEFAULT);
        }

        if (Arguments.isBlank(logLevel)) {
            System.setProperty(LoggerConfigConstants.LOG_LEVEL_PROPERTY,
                LoggerConfigConstants.LOG_LEVEL_DEFAULT);
        }

        if (Arguments.isBlank(logEncode)) {
            System.setProperty(LoggerConfigConstants.LOG_ENCODE_PROPERTY,
                LoggerConfigConstants.LOG_ENCODE_DEFAULT);
        }
    }

    private static void initLogger() {
        clientLogger = getLogger(LoggerConfigConstants.CLIENT_LOGGER_NAME);
    }

    public static Logger getLogger(String name) {
        // Any name resolves within the client log space.
        return MultiAppLoggerSpaceManager.getLoggerBySpace(name,
            LoggerConfigConstants.CLIENT_LOG_SPACE);
    }

    public static Logger getClientLogger() {
        return clientLogger;
    }
}
