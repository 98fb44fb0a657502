package com.teldanix.api;

import com.alipay.remoting.rpc.protocol.UserProcessor;

import java.util.List;

/**
 * These are the settings a gateway client reads: environment, instance and data center identity,
 * the access key pair and algorithm used when sending data to the gateway, the recheck interval in
 * seconds, and extra user processors for communication.
 */
public interface GatewayClientConfig {
    /**
     * the environment.
     *
     * @return the environment
     */
    String getEnv();

    /**
     * the instanceId.
     *
     * @return instanceId
     */
    String getInstanceId();

    /**
     * the data center where reside in.
     *
     * @return datacenter  id
     */
    String getDataCenter();

    /**
     * the key to access gateway service.
     *
     * @return the key
     */
    String getAccessKey();

    /**
     * the secret to access gateway service.
     * @return the secret
     */
    String getSecretKey();

    /**
     * it's the algorithm of encrypt the
     * data which sent to gateway service.
     *
     * @return algorithm
     */
    String getAlgorithm();

    /**
     * the interval second time of discovery.
     *
     * @return interval second times
     */
    int getRecheckInterval();

    /**
     * the custom userProcessors to extend  the ability
     * of communication.
     *
     * @return the list of userProcessors
     */
    List<UserProcessor> getUserProcessors();
}
