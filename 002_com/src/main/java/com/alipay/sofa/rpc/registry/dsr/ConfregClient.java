/*
 * Hands out the registry client for an application name by delegating straight to the registry
 * client factory.
 */
package com.alipay.sofa.rpc.registry.dsr;

import com.alipay.sofa.registry.client.api.RegistryClient;
import com.alipay.sofa.registry.client.factory.RegistryClientFactory;

public class ConfregClient {

    public static RegistryClient getRegistryClient(String appName) {
        return RegistryClientFactory.getRegistryClient(appName);
    }
}
