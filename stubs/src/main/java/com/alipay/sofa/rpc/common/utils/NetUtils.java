/* Stand-in for the RPC core's address helpers. */
package com.alipay.sofa.rpc.common.utils;

import java.net.InetSocketAddress;

public class NetUtils {

    /** "ip:port" of an address, or an empty string */
    public static String toIpString(InetSocketAddress address) {
        if (address == null) {
            return "";
        }
        String ip = address.getAddress() != null ? address.getAddress().getHostAddress() : address.getHostString();
        return ip + ":" + address.getPort();
    }
}
