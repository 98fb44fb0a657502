/* Stand-in for the tracer's settings: log rolling, reserve days and digest thresholds kept in memory, changeable through DRM. */
package com.alipay.common.tracer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TracerConfiguration {
    private static final Map<String, String> PROPERTIES = new ConcurrentHashMap<String, String>();

    public static void setProperty(String key, String value) {
        PROPERTIES.put(key, value);
    }

    public static String getProperty(String key) {
        return PROPERTIES.get(key);
    }

    public static void setTracerGlobalRollingPolicy(String policy) {
        setProperty("tracer_global_rolling_policy", policy);
    }

    public static void setTracerGlobalLogReserveDay(int days) {
        setProperty("tracer_global_log_reserve_day", String.valueOf(days));
    }

    public static void setStatLogInterval(long seconds) {
        setProperty("tracer_stat_log_cycle_time", String.valueOf(seconds));
    }

    public static void setZdalDbDigestThreshold(long threshold) {
        setProperty("zdal_db_digest_log_threshold", String.valueOf(threshold));
    }

    public static void setZdalTairDigestThreshold(long threshold) {
        setProperty("zdal_tair_digest_log_threshold", String.valueOf(threshold));
    }

    public static void setZdalOcsDigestThreshold(long threshold) {
        setProperty("zdal_ocs_digest_log_threshold", String.valueOf(threshold));
    }

    public static void setZdalOssDigestThreshold(long threshold) {
        setProperty("zdal_oss_digest_log_threshold", String.valueOf(threshold));
    }

    public static void setZdalOtsDigestThreshold(long threshold) {
        setProperty("zdal_ots_digest_log_threshold", String.valueOf(threshold));
    }
}
