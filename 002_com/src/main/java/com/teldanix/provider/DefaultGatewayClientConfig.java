/*
 * Holds, without change, the settings a gateway client reads. These cover the instance id and
 * datacenter used for address lookup, the access key, secret key and algorithm used for auth and
 * request signing, the recheck interval and optional user processors. The constructor sets each
 * value once, and the class offers only getters.
 */
package com.teldanix.provider;

import com.alipay.remoting.rpc.protocol.UserProcessor;
import com.teldanix.api.GatewayClientConfig;

import java.util.List;

public class DefaultGatewayClientConfig implements GatewayClientConfig {

    private String env;

    private String instanceId;

    private String dataCenter;

    private String accessKey;

    private String secretKey;

    private String algorithm;

    /**
     * Milliseconds; DefaultGatewayClient passes it directly to Thread.sleep between registry check
     * passes.
     */
    private int recheckInterval;

    /**
     * May be null, which the client treats as no user processors.
     */
    private List<UserProcessor> userProcessors;

    public DefaultGatewayClientConfig(String env,
                                      String instanceId,
                                      String dataCenter,
                                      String accessKey,
                                      String secretKey,
                                      String algorithm,
                                      int recheckInterval,
                                      List<UserProcessor> processors) {
        this.env = env;
        this.instanceId = instanceId;
        this.dataCenter = dataCenter;
        this.accessKey = accessKey;
        this.secretKey = secretKey;
        this.algorithm = algorithm;
        this.recheckInterval = recheckInterval;
        // The list reference is kept as given, so later changes to the caller's list show through
        // getUserProcessors.
        this.userProcessors = processors;
    }

    @Override
    public String getEnv() {
        return env;
    }

    @Override
    public String getInstanceId() {
        return instanceId;
    }

    @Override
    public String getDataCenter() {
        return dataCenter;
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
    public int getRecheckInterval() {
        return recheckInterval;
    }

    @Override
    public List<UserProcessor> getUserProcessors() {
        return userProcessors;
    }
}
