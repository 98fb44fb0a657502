/* Stand-in for the runtime core's per-application logger: one log file per application and log name. */
package com.alipay.sofa.runtime.spi.logs;

import com.alipay.sofa.runtime.log.SofaLogger;
import org.apache.log4j.Logger;

public class DynamicLogger {
    private final Logger logger;

    public DynamicLogger(String appName, DynamicLogName logName) {
        this.logger = SofaLogger.create("com.alipay.sofa.runtime." + appName + "." + logName.name(),
            appName + "-" + logName.getFileName());
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }
}
