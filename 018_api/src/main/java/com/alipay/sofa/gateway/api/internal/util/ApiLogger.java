/*
 * Writes the client's business and communication logs to the "sofa-gateway-sdk" logger. Each
 * structured entry starts with the current trace id from TraceUtil.
 */
package com.alipay.sofa.gateway.api.internal.util;

import java.net.HttpURLConnection;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户端日志：业务日志与通讯错误日志
 */
public class ApiLogger {

    private static final Logger logger = LoggerFactory.getLogger("sofa-gateway-sdk");

    public static void info(String message) {
        logger.info(message);
    }

    public static void error(String message, Throwable t) {
        logger.error(message, t);
    }

    public static void logBiz(String url, String query, Map<String, String> headers, String rsp) {
        // Logs the URL, query, headers and raw response of one call at info level.
        logger.info("traceId:[{}], url:[{}], request:[{}], headers:[{}], response:[{}]",
            TraceUtil.getTraceId(), url, query, headers, rsp);
    }

    public static void logBizError(String rsp) {
        logger.error("traceId:[{}], response parse failed:[{}]", TraceUtil.getTraceId(), rsp);
    }

    public static void logCommError(Exception e, HttpURLConnection conn, String appKey,
                                    String method, byte[] content) {
        // If the connection cannot report its status, the status part stays empty and logging goes
        // ahead anyway.
        String responseCode = "";
        try {
            responseCode = String.valueOf(conn.getResponseCode());
        } catch (Exception ignore) {
        }
        // Adds the status to the URL text, for example "…/api code:500". The body bytes are
        // decoded with the platform default charset, and a null body is logged as null.
        logCommError(e, conn.getURL().toString() + " code:" + responseCode, appKey, method,
            content == null ? null : new String(content));
    }

    public static void logCommError(Exception e, String url, String appKey, String method,
                                    String content) {
        // The exception is passed after the five placeholder values, so SLF4J logs it with its
        // stack trace instead of filling a placeholder.
        logger.error("traceId:[{}], comm error, url:[{}], app_key:[{}], method:[{}], content:[{}]",
            TraceUtil.getTraceId(), url, appKey, method, content, e);
    }
}
