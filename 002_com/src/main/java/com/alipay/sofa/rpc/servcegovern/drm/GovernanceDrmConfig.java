package com.alipay.sofa.rpc.servcegovern.drm;

import com.alipay.drm.client.DRMClient;
import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.drm.client.policy.constants.DrmPolicyEnum;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;

/**
 * Governance DRM config
 */
@DResource(id = "com.alipay.sofa.middleware.servicegov.config")
public class GovernanceDrmConfig {

    /**
     * Logger
     */
    private final static Logger            logger                         = LoggerFactory
                                                                              .getLogger(GovernanceDrmConfig.class);

    /**
     * Single instance of GovernanceDrmConfig
     */
    private static volatile GovernanceDrmConfig             instance;

    /**
     * Downgrade switch
     */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean               downgradeSwitch                = true;

    /**
     * Circuit breaker switch
     */
    @DAttribute(globalScope = "middleware", policy = DrmPolicyEnum.ROUTE_CLIENT)
    private volatile boolean               circuitBreakerSwitch           = true;

    /**
     * Registers this object with the DRM client under appName. getInstance makes this happen at
     * most once.
     */
    private GovernanceDrmConfig(String appName) {
        DRMClient.getInstance().register(this, appName);
    }

    /**
     * Gets an instance of GovernanceDrmConfig.
     *
     * @param appName application name
     * @return an instance of GovernanceDrmConfig
     */
    public static GovernanceDrmConfig getInstance(String appName) {
        // Double-checked locking relies on instance being volatile. Only the first caller's
        // appName is registered, and later calls share that instance.
        if (instance == null) {
            synchronized (GovernanceDrmConfig.class) {
                if (instance == null) {
                    instance = new GovernanceDrmConfig(appName);
                }
            }
        }
        return instance;
    }

    /**
     * Determines whether downgrade switch is turned on.
     * @return true if downgrade switch is turned on; otherwise false
     */
    public boolean isDowngradeSwitch() {
        // The switch defaults to true, so downgrade rules apply until it is set off. Being
        // volatile, a change is seen by request threads on their next read.
        return downgradeSwitch;
    }

    /**
     * Sets whether downgrade switch is turned on.
     * @param downgradeSwitch true if turn on downgrade switch; otherwise false
     */
    public void setDowngradeSwitch(boolean downgradeSwitch) {
        this.downgradeSwitch = downgradeSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset downgrade switch to " + downgradeSwitch);
        }
    }

    /**
     * This switch also defaults to true until it is set.
     */
    public boolean isCircuitBreakerSwitch() {
        return circuitBreakerSwitch;
    }

    /**
     * Sets whether circuitBreaker switch is turned on.
     * @param circuitBreakerSwitch true if turn on circuitBreaker switch; otherwise false
     * @return this config
     */
    public GovernanceDrmConfig setCircuitBreakerSwitch(boolean circuitBreakerSwitch) {
        // The volatile write is seen by readers on their next call. Returning this allows chained
        // calls.
        this.circuitBreakerSwitch = circuitBreakerSwitch;
        if (logger.isInfoEnabled()) {
            logger.info("Reset circuitBreaker switch to " + circuitBreakerSwitch);
        }
        return this;
    }
}
