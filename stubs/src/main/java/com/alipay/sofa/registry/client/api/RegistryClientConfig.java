/* Stand-in for the registry client's settings. */
package com.alipay.sofa.registry.client.api;

public interface RegistryClientConfig {

    String getEnv();

    String getZone();

    String getDataCenter();

    String getAppName();

    String getInstanceId();

    String getRegistryEndpoint();

    int getRegistryEndpointPort();

    int getSyncConfigRetryInterval();

    String getAccessKey();

    String getSecretKey();

    String getAlgorithm();

    long getAuthCacheInterval();
}
