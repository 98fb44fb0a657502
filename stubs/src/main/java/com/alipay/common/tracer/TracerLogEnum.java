/* Stand-in for the tracer's settings: log rolling, reserve days and digest thresholds kept in memory, changeable through DRM. */
package com.alipay.common.tracer;

/** The tracer's logs, each with its reserve-days and rolling-policy setting keys. */
public enum TracerLogEnum {
    RPC_CLIENT_DIGEST("rpc-client-digest.log"), RPC_SERVER_DIGEST("rpc-server-digest.log"),
    REST_CLIENT_DIGEST("rest-client-digest.log"), REST_SERVER_DIGEST("rest-server-digest.log");

    private final String logName;

    TracerLogEnum(String logName) {
        this.logName = logName;
    }

    public String getLogNameKey() {
        return "tracer_" + name().toLowerCase() + "_log_reserve_day";
    }

    public String getRollingKey() {
        return "tracer_" + name().toLowerCase() + "_rolling_policy";
    }

    public String getDefaultLogName() {
        return logName;
    }
}
