package com.alipay.sofa.rpc.core.util;

import java.net.InetAddress;

/**
 * Address and name of this host.
 */
public class NetworkAddressUtil {

    public static String getLocalIP() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    public static String getLocalHostName() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
