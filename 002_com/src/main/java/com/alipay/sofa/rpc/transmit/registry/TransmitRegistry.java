/*
 * Extension point for a registry that publishes under a dataId on behalf of an application and
 * hands subscribed data for a dataId to a callback.
 */
package com.alipay.sofa.rpc.transmit.registry;

import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.ext.Extensible;

@Extensible
public interface TransmitRegistry {
    void init(RegistryConfig registryConfig);

    void register(String appName, String dataId);

    void subscribe(String appName, String dataId, TransmitRegistryCallback transmitRegistryCallback);

    void destroy();
}
