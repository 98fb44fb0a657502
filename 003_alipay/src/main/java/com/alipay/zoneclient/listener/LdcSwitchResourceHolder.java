/*
 * Process-wide cache that hands out one DynamicLdcSwitchResource per application name, creating it
 * lazily on first request.
 */
package com.alipay.zoneclient.listener;

import com.alipay.zoneclient.internal.DynamicLdcSwitchResource;

import java.util.concurrent.ConcurrentHashMap;

public class LdcSwitchResourceHolder {

    private ConcurrentHashMap<String, DynamicLdcSwitchResource> holder = new ConcurrentHashMap<String, DynamicLdcSwitchResource>();

    private static final LdcSwitchResourceHolder instance = new LdcSwitchResourceHolder();

    private LdcSwitchResourceHolder() {
    }

    public static LdcSwitchResourceHolder getInstance() {
        return instance;
    }

    public DynamicLdcSwitchResource getResource(String appName) {
        DynamicLdcSwitchResource dynamicLdcSwitchResource = holder.get(appName);
        // putIfAbsent followed by a re-read means concurrent first callers all get the instance
        // that won the insert; a loser's freshly built resource is discarded.
        if (null == dynamicLdcSwitchResource) {
            holder.putIfAbsent(appName, new DynamicLdcSwitchResource(appName));
            dynamicLdcSwitchResource = holder.get(appName);
        }
        return dynamicLdcSwitchResource;
    }

}
