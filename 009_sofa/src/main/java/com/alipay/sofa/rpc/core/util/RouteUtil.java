package com.alipay.sofa.rpc.core.util;

/**
 * Routing helpers of the bindings.
 */
public class RouteUtil {

    private static final String RUN_MODE = "run_mode";

    /**
     * True when the application runs in test mode (setting run_mode=TEST), where a binding's
     * test URL is used.
     */
    public static boolean isTestRunMode(String appName) {
        return "TEST".equalsIgnoreCase(ConfigUtil.getPropertyConfig(appName, RUN_MODE, null));
    }
}
