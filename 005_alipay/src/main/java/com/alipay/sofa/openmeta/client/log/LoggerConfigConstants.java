/*
 * Names and defaults for the client's logging: the log space and logger name, and for path, level
 * and encoding the system property that sets each one, with its default.
 */
package com.alipay.sofa.openmeta.client.log;

/**
 * The client's log space and the system properties that set its path, level and encoding.
 */
public class LoggerConfigConstants {

    public static final String CLIENT_LOG_SPACE      = "com.alipay.sofa.openmeta";

    public static final String CLIENT_LOGGER_NAME    = "openmeta-client";

    public static final String LOG_PATH_PROPERTY     = "com.alipay.sofa.openmeta.log.path";

    /**
     * Computed once when the class loads, so a later change to user.home is not seen.
     */
    public static final String LOG_PATH_DEFAULT      = System.getProperty("user.home") + "/logs";

    public static final String LOG_LEVEL_PROPERTY    = "com.alipay.sofa.openmeta.log.level";

    public static final String LOG_LEVEL_DEFAULT     = "INFO";

    public static final String LOG_ENCODE_PROPERTY   = "com.alipay.sofa.openmeta.log.encode";

    public static final String LOG_ENCODE_DEFAULT    = "UTF-8";
}
