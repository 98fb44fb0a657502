/* Stand-in for the registry client's settings; equal settings make an equal config (it keys the client cache). */
package com.alipay.sofa.registry.client.provider;

import com.alipay.sofa.registry.client.api.RegistryClientConfig;

import java.util.Objects;

public class DefaultRegistryClientConfig implements RegistryClientConfig {

    String env;

    String zone;

    String dataCenter;

    String appName;

    String instanceId;

    String registryEndpoint;

    int    registryEndpointPort     = 9603;

    int    syncConfigRetryInterval  = 10000;

    String accessKey;

    String secretKey;

    String algorithm                = "HmacSHA256";

    long   authCacheInterval        = 30000;

    @Override
    public String getEnv() {
        return env;
    }

    @Override
    public String getZone() {
        return zone;
    }

    @Override
    public String getDataCenter() {
        return dataCenter;
    }

    @Override
    public String getAppName() {
        return appName;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getRegistryEndpoint() {
        return registryEndpoint;
    }

    @Override
    public int getRegistryEndpointPort() {
        return registryEndpointPort;
    }

    @Override
    public int getSyncConfigRetryInterval() {
        return syncConfigRetryInterval;
    }

    @Override
    public String getAccessKey() {
        return accessKey;
    }

    @Override
    public String getSecretKey() {
        return secretKey;
    }

    @Override
    public String getAlgorithm() {
        return algorithm;
    }

    @Override
    public long getAuthCacheInterval() {
        return authCacheInterval;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DefaultRegistryClientConfig)) {
            return false;
        }
        DefaultRegistryClientConfig that = (DefaultRegistryClientConfig) o;
        return registryEndpointPort == that.registryEndpointPort
               && syncConfigRetryInterval == that.syncConfigRetryInterval
               && authCacheInterval == that.authCacheInterval && Objects.equals(env, that.env)
               && Objects.equals(zone, that.zone) && Objects.equals(dataCenter, that.dataCenter)
               && Objects.equals(appName, that.appName) && Objects.equals(instanceId, that.instanceId)
               && Objects.equals(registryEndpoint, that.registryEndpoint)
               && Objects.equals(accessKey, that.accessKey) && Objects.equals(secretKey, that.secretKey)
               && Objects.equals(algorithm, that.algorithm);
    }

    @Override
    public int hashCode() {
        return Objects.hash(env, zone, dataCenter, appName, instanceId, registryEndpoint, registryEndpointPort,
            syncConfigRetryInterval, accessKey, secretKey, algorithm, authCacheInterval);
    }

    @Override
    public String toString() {
        return "RegistryClientConfig{env=" + env + ", zone=" + zone + ", dataCenter=" + dataCenter + ", appName="
               + appName + ", endpoint=" + registryEndpoint + ":" + registryEndpointPort + '}';
    }
}
