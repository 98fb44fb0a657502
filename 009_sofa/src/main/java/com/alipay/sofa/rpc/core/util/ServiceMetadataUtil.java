package com.alipay.sofa.rpc.core.util;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/**
 * Addresses of a published service.
 */
public class ServiceMetadataUtil {

    /**
     * The address a service is published at: this host and the port, followed by the
     * service's app name when it has one, e.g. "10.0.0.1:12200?app_name=a".
     */
    public static String getTarget(int port, ServiceMetadata metadata) {
        String target = NetworkAddressUtil.getLocalIP() + ":" + port;
        if (metadata.getAppName() != null) {
            target += "?app_name=" + metadata.getAppName();
        }
        return target;
    }
}
