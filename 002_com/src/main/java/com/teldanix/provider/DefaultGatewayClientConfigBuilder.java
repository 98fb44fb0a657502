/*
 * Fluent builder for DefaultGatewayClientConfig. Each setter stores one value and returns the
 * builder for chaining, and createDefaultGatewayClientConfig passes the current values to the
 * config constructor.
 */
package com.teldanix.provider;

import com.alipay.remoting.rpc.protocol.UserProcessor;

import java.util.List;

public class DefaultGatewayClientConfigBuilder {

    private String env;

    private String instanceId;

    private String dataCenter;

    private String accessKey;

    private String secretKey;

    private String algorithm;

    /**
     * The default is 3000 ms, so a registry check pass runs roughly every 3 seconds. All other
     * fields stay null unless set.
     */
    private int recheckInterval = 3_000;

    private List<UserProcessor> processors;

    public DefaultGatewayClientConfigBuilder setEnv(String env) {
        this.env = env;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setInstanceId(String instanceId) {
        this.instanceId = instanceId;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setDataCenter(String dataCenter) {
        this.dataCenter = dataCenter;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setAccessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setSecretKey(String secretKey) {
        this.secretKey = secretKey;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setAlgorithm(String algorithm) {
        this.algorithm = algorithm;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setRecheckInterval(int recheckInterval) {
        this.recheckInterval = recheckInterval;
        return this;
    }

    public DefaultGatewayClientConfigBuilder setProcessors(List<UserProcessor> processors) {
        this.processors = processors;
        return this;
    }

    /**
     * Can be called repeatedly. Each call makes a new config from the values set so far, and every
     * config shares the same processors list reference.
     */
    public DefaultGatewayClientConfig createDefaultGatewayClientConfig() {
        return new DefaultGatewayClientConfig(env, instanceId, dataCenter, accessKey, secretKey, algorithm, recheckInterval, processors);
    }
}
