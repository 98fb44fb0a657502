/*
 * Returns this host's address with port 0, falling back to the loopback address when the local
 * host name cannot be resolved.
 */
package com.alipay.sofa.gateway.api.net;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;

/**
 * 本机网络地址
 */
public class NetUtil {

    public static InetSocketAddress getLocalSocketAddress() {
        try {
            return new InetSocketAddress(InetAddress.getLocalHost(), 0);
        } catch (UnknownHostException e) {
            return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        }
    }
}
