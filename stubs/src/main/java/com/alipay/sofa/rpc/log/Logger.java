/* Stand-in for the RPC core's logger with per-application methods; hands on to slf4j. */
package com.alipay.sofa.rpc.log;

public class Logger {

    private final org.slf4j.Logger logger;

    Logger(String name) {
        this.logger = org.slf4j.LoggerFactory.getLogger(name);
    }

    private static String app(String appName, String msg) {
        return appName == null || appName.isEmpty() ? msg : "[" + appName + "]" + msg;
    }

    public String getName() {
        return logger.getName();
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isDebugEnabled(String appName) {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isInfoEnabled(String appName) {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public boolean isWarnEnabled(String appName) {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    public void debug(String msg) {
        logger.debug(msg);
    }

    public void debug(String format, Object... args) {
        logger.debug(format, args);
    }

    public void debugWithApp(String appName, String msg) {
        logger.debug(app(appName, msg));
    }

    public void info(String msg) {
        logger.info(msg);
    }

    public void info(String format, Object... args) {
        logger.info(format, args);
    }

    public void infoWithApp(String appName, String msg) {
        logger.info(app(appName, msg));
    }

    public void warn(String msg) {
        logger.warn(msg);
    }

    public void warn(String format, Object... args) {
        logger.warn(format, args);
    }

    public void warn(String msg, Throwable t) {
        logger.warn(msg, t);
    }

    public void warnWithApp(String appName, String msg) {
        logger.warn(app(appName, msg));
    }

    public void warnWithApp(String appName, String msg, Throwable t) {
        logger.warn(app(appName, msg), t);
    }

    public void error(String msg) {
        logger.error(msg);
    }

    public void error(String format, Object... args) {
        logger.error(format, args);
    }

    public void error(String msg, Throwable t) {
        logger.error(msg, t);
    }

    public void errorWithApp(String appName, String msg) {
        logger.error(app(appName, msg));
    }

    public void errorWithApp(String appName, String msg, Throwable t) {
        logger.error(app(appName, msg), t);
    }
}
