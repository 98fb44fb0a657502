/* Stand-in for the RPC core's code-based logger: e/w/i/d take a log code and its arguments, resolved through LogCodes. */
package com.alipay.sofa.rpc.log;

public class Log {

    private final org.slf4j.Logger logger;

    Log(String name) {
        this.logger = org.slf4j.LoggerFactory.getLogger(name);
    }

    private static Throwable last(Object[] args) {
        return args != null && args.length > 0 && args[args.length - 1] instanceof Throwable ? (Throwable) args[args.length - 1]
            : null;
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isWarnEnabled();
    }

    public boolean isErrorEnabled() {
        return logger.isErrorEnabled();
    }

    /** the code is an Object so that e(null, code, ...) picks the Throwable form */
    public void e(Object code, Object... args) {
        logger.error(LogCodes.getLog(String.valueOf(code), args), last(args));
    }

    public void e(Throwable t, String code, Object... args) {
        logger.error(LogCodes.getLog(code, args), t);
    }

    public void e(String msg, Throwable t, String code) {
        logger.error(LogCodes.getLog(code) + " " + msg, t);
    }

    public void el(String msg, Object... args) {
        logger.error(LogCodes.getLiteLog(msg, args), last(args));
    }

    public void el(Throwable t, String msg, Object... args) {
        logger.error(LogCodes.getLiteLog(msg, args), t);
    }

    public void w(Object code, Object... args) {
        logger.warn(LogCodes.getLog(String.valueOf(code), args), last(args));
    }

    public void w(Throwable t, String code, Object... args) {
        logger.warn(LogCodes.getLog(code, args), t);
    }

    public void wl(String msg, Object... args) {
        logger.warn(LogCodes.getLiteLog(msg, args));
    }

    public void i(String code, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(LogCodes.getLog(code, args));
        }
    }

    public void il(String msg, Object... args) {
        if (logger.isInfoEnabled()) {
            logger.info(LogCodes.getLiteLog(msg, args));
        }
    }

    public void d(String code, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(LogCodes.getLog(code, args));
        }
    }

    public void dl(String msg, Object... args) {
        if (logger.isDebugEnabled()) {
            logger.debug(LogCodes.getLiteLog(msg, args));
        }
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

    public void debug(String msg) {
        logger.debug(msg);
    }
}
