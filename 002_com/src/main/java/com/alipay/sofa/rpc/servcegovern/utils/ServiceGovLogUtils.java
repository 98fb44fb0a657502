/*
 * Writes service-governance events as one log line of the form "type;pairs;". The downgrade and
 * circuit-breaker methods each pass a fixed type to logEvent. logEvent picks the logger level from
 * a LogConfig and joins the string forms of the key-value pairs with semicolons.
 */
package com.alipay.sofa.rpc.servcegovern.utils;

import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.servcegovern.model.KVPair;
import com.alipay.sofa.rpc.servcegovern.model.LogConfig;
import com.google.common.base.Joiner;

import java.util.List;

/**
 * 服务治理相关的 logutil
 */
public class ServiceGovLogUtils {

    private static final Logger       logger             = LoggerFactory
                                                             .getLogger(ServiceGovLogUtils.class);
    /**
     * 服务降级日志的type
     */
    private static final String       LOG_TYPE_DOWNGRADE = "servicegov-downgrade";

    /**
     * 熔断日志的type
     */
    private static final String       LOG_TYPE_CIRCUITBREAKER = "servicegov-circuit-breaker";

    /**
     * Guava's Joiner throws on a null element in the joined list.
     */
    private static final Joiner       JOINER             = Joiner.on(";");

    public static void logDowngradeEvent(List<KVPair> logContext, LogConfig logConfig) {
        logEvent(LOG_TYPE_DOWNGRADE, logContext, logConfig);
    }

    public static void logCircuitbreakerEvent(List<KVPair> logContext, LogConfig logConfig) {
        logEvent(LOG_TYPE_CIRCUITBREAKER, logContext, logConfig);
    }

    /**
     * 根据配置，打印
     * 打印规则如下
     * xxxx;xxkey1-value1;<br/>
     * xxxx;;
     *
     * @param type       类型
     * @param logContext key-value对
     * @param logConfig  日志配置
     */
    public static void logEvent(String type, List<KVPair> logContext, LogConfig logConfig) {
        // A null config falls back to LogConfig.DEFAULT_LOG_CONFIG, whose settings then decide the
        // level and whether anything is logged.
        if (logConfig == null) {
            logConfig = LogConfig.DEFAULT_LOG_CONFIG;
        }
        String logLevel = logConfig.getLevel();
        boolean logEnabled = logConfig.isEnabled();
        if (!logEnabled) {
            return;
        }
        // INFO and DEBUG check the logger's enabled state before the context string is built. WARN
        // and ERROR are passed to the logger without such a check. Any other level string logs
        // nothing.
        if ("INFO".equalsIgnoreCase(logLevel) && logger.isInfoEnabled()) {
            logger.info("{};{};", type, genLogContextStr(logContext));
        } else if ("WARN".equalsIgnoreCase(logLevel)) {
            logger.warn("{};{};", type, genLogContextStr(logContext));
        } else if ("ERROR".equalsIgnoreCase(logLevel)) {
            logger.error("{};{};", type, genLogContextStr(logContext));
        } else if ("DEBUG".equalsIgnoreCase(logLevel) && logger.isDebugEnabled()) {
            logger.debug("{};{};", type, genLogContextStr(logContext));
        }
    }

    /**
     * A null or empty context gives an empty string, so the line becomes "servicegov-downgrade;;".
     */
    private static String genLogContextStr(List<KVPair> logContext) {
        if (logContext == null || logContext.isEmpty()) {
            return "";
        }
        return JOINER.join(logContext);
    }
}
