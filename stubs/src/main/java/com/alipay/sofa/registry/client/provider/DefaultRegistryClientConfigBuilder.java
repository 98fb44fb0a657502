/* Stand-in for the registry client's settings builder. */
package com.alipay.sofa.registry.client.provider;

public class DefaultRegistryClientConfigBuilder {

    private final DefaultRegistryClientConfig config = new DefaultRegistryClientConfig();

    public static DefaultRegistryClientConfigBuilder start() {
        return new DefaultRegistryClientConfigBuilder();
    }

    public DefaultRegistryClientConfigBuilder setEnv(String env) {
        config.env = env;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setZone(String zone) {
        config.zone = zone;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setDataCenter(String dataCenter) {
        config.dataCenter = dataCenter;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setAppName(String appName) {
        config.appName = appName;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setInstanceId(String instanceId) {
        config.instanceId = instanceId;
        return this;
    }

    /** an endpoint given as host:port sets the port too */
    public DefaultRegistryClientConfigBuilder setRegistryEndpoint(String registryEndpoint) {
        // The registry client's builder stores the endpoint as given; here text after the last
        // colon becomes the port.
        int colon = registryEndpoint == null ? -1 : registryEndpoint.lastIndexOf(':');
        if (colon > 0) {
            config.registryEndpointPort = Integer.parseInt(registryEndpoint.substring(colon + 1));
            registryEndpoint = registryEndpoint.substring(0, colon);
        }
        config.registryEndpoint = registryEndpoint;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setRegistryEndpointPort(int registryEndpointPort) {
        config.registryEndpointPort = registryEndpointPort;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setSyncConfigRetryInterval(int syncConfigRetryInterval) {
        config.syncConfigRetryInterval = syncConfigRetryInterval;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setAccessKey(String accessKey) {
        config.accessKey = accessKey;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setSecretKey(String secretKey) {
        config.secretKey = secretKey;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setAlgorithm(String algorithm) {
        config.algorithm = algorithm;
        return this;
    }

    public DefaultRegistryClientConfigBuilder setAuthCacheInterval(long authCacheInterval) {
        config.authCacheInterval = authCacheInterval;
        return this;
    }

    /**
     * Hands out the config the setters keep writing to; the client's builder makes a new one per
     * build.
     */
    public DefaultRegistryClientConfig build() {
        return config;
    }
}
