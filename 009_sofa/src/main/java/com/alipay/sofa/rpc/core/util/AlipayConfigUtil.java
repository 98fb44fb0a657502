/*
 * Resolves the webservice server port and whether the webservice is enabled, layering several
 * configuration sources over the ConfigUtil base class. getWSServerPort checks its sources in a
 * fixed order and stops at the first non-empty one.
 */
package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.rpc.core.runtime.SofaRuntimeAdapter;
import com.google.common.base.Strings;

import java.util.Properties;

public class AlipayConfigUtil extends ConfigUtil {

    /**
     * 默认端口
     */
    public static int       WS_DEFAULT_PORT          = 8080;

    public final static String CONFIG_ZMG_URL         = "zonemng_zone_url";

    /**
     * Jetty webservice server listen port configuration
     */
    private static final String CONFIG_WS_PORT_OLD    = "core_port";
    private static final String CONFIG_WS_PORT        = "rpc_ws_port";
    private static final String CONFIG_WS_OPEN        = "rpc_ws_open";

    /**
     * Read once at class load, so a system property set later is never seen by getWSServerPort.
     */
    private static final String WS_PORT               = System.getProperty(CONFIG_WS_PORT);

    /**
     * Get webservice server listen port
     *
     * @return web service server listen port
     */
    public static int getWSServerPort() {
        // The order is the JVM property rpc_ws_port, then the framework property core_port, then
        // rpc_ws_port from getConfig(), else WS_DEFAULT_PORT. For example, only core_port=" 9090 "
        // yields 9090 after trim. A non-numeric value throws NumberFormatException instead of
        // falling through to the next source.
        String wsPort = WS_PORT;
        if (!Strings.isNullOrEmpty(wsPort)) {
            return Integer.valueOf(wsPort.trim());
        }

        wsPort = SofaRuntimeAdapter.getFrameworkProperty(CONFIG_WS_PORT_OLD, null);
        if (!Strings.isNullOrEmpty(wsPort)) {
            return Integer.valueOf(wsPort.trim());
        }

        int port = WS_DEFAULT_PORT;
        Properties properties = getConfig();
        wsPort = properties.getProperty(CONFIG_WS_PORT);
        if (!Strings.isNullOrEmpty(wsPort)) {
            port = Integer.valueOf(wsPort.trim());
        }
        return port;
    }

    /**
     * Is WS opened
     *
     * @param appName
     * @return
     */
    public static boolean isWsOpen(String appName) {
        // Defaults to "true" when unset, and any value other than true, ignoring case, turns the
        // webservice off.
        return Boolean.parseBoolean(ConfigUtil.getPropertyConfig(appName, CONFIG_WS_OPEN, "true"));
    }

}
