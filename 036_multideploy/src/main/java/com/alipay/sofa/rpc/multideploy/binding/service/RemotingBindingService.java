/*
 * Records, per application, the consumers that need binding and the providers others may bind to.
 * Both are keyed by a unique interface name, and unregistering drops them again.
 */
package com.alipay.sofa.rpc.multideploy.binding.service;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;

public interface RemotingBindingService {

    void registerConsumer(String appName, String uniqueName, String version,
                          RemotingBinding remotingBinding, ServiceMetadata metadata);

    void unregisterConsumer(String appName, String uniqueName, String version,
                            ServiceMetadata metadata);

    void registerProvider(String appName, String uniqueName, Class<?> javaClass, String version,
                          Object target);

    void unregisterProvider(String appName, String uniqueName, String version, Object target);

}
