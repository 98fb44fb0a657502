/* Stand-in for the runtime core's loggers: SLF4J-style calls written by log4j under ${loggingRoot}/sofa-runtime. */
package com.alipay.sofa.runtime.log;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

import java.io.File;
import java.io.IOException;

public class SofaLogger {
    public static final SofaLogger DEFAULT_LOG       = new SofaLogger(create("com.alipay.sofa.runtime",
                                                         "common-default.log"));
    public static final SofaLogger JVM_MONITOR_LOG   = new SofaLogger(create("com.alipay.sofa.runtime.jvm",
                                                         "jvm-monitor.log"));
    public static final SofaLogger SYSTEM_DIGEST_LOG = new SofaLogger(create(
                                                         "com.alipay.sofa.runtime.digest",
                                                         "system-digest.log"));

    private final Logger           logger;

    public SofaLogger(Logger logger) {
        this.logger = logger;
    }

    public static Logger create(String name, String file) {
        Logger logger = Logger.getLogger(name);
        if (!logger.getAllAppenders().hasMoreElements()) {
            String root = System.getProperty("loggingRoot",
                System.getProperty("user.home") + File.separator + "logs");
            try {
                logger.addAppender(new FileAppender(new PatternLayout("%d %-5p [%t] %m%n"), root
                                                                                           + File.separator
                                                                                           + "sofa-runtime"
                                                                                           + File.separator
                                                                                           + file, true));
                logger.setAdditivity(false);
            } catch (IOException e) {
                // the root logger's appenders are used then
            }
            logger.setLevel(Level.INFO);
        }
        return logger;
    }

    private void log(Level level, String format, Object... args) {
        if (!logger.isEnabledFor(level)) {
            return;
        }
        FormattingTuple tuple = MessageFormatter.arrayFormat(format, args);
        logger.log(level, tuple.getMessage(), tuple.getThrowable());
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public void debug(String format, Object... args) {
        log(Level.DEBUG, format, args);
    }

    public void info(String format, Object... args) {
        log(Level.INFO, format, args);
    }

    public void warn(String format, Object... args) {
        log(Level.WARN, format, args);
    }

    public void error(String format, Object... args) {
        log(Level.ERROR, format, args);
    }
}
