/* Stand-in for the RPC core's host information. */
package com.alipay.sofa.rpc.common;

import java.net.InetAddress;

public class SystemInfo {

    private static volatile String localHost;

    /** the address of this machine, or the one set by the system property "sofa.rpc.local.host" */
    public static String getLocalHost() {
        if (localHost == null) {
            String configured = System.getProperty("sofa.rpc.local.host");
            if (configured != null && !configured.isEmpty()) {
                localHost = configured;
            } else {
                try {
                    localHost = InetAddress.getLocalHost().getHostAddress();
                } catch (Exception e) {
                    localHost = "127.0.0.1";
                }
            }
        }
        return localHost;
    }

    public static void setLocalHost(String host) {
        localHost = host;
    }

    public static int getPid() {
        return (int) ProcessHandle.current().pid();
    }
}
