/* Stand-in for the RPC core's extension point around publishing to and subscribing from a registry. */
package com.alipay.sofa.rpc.registry;

import com.alipay.sofa.rpc.registry.spi.SubscribeCallback;

public interface RegistryServiceHook {

    void beforePublish(String appName, String serviceName, String serviceData, String group);

    void afterPublish(String appName, String serviceName, String serviceData, String group);

    void beforeSubscribe(String appName, String serviceName, SubscribeCallback callback,
                         String group);

    void afterSubscribe(String appName, String serviceName, SubscribeCallback callback,
                        String group);
}
