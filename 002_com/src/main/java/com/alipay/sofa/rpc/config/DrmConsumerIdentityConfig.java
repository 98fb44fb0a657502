/*
 * Holds consumer token settings as volatile fields with defaults. Each setter records the change
 * through DrmConfigChangeLogUtils and returns this for chaining, and each numeric getter
 * substitutes its default when the stored value is out of range. The enabled switch is kept twice:
 * the raw string for getEnabled and a parsed boolean for isEnabledBoolean. When setEnabled
 * resolves to true and an IdentityAcquire has been attached with setIdentityAcquire, it asks that
 * object to refresh a token at once, using the retry count from getTokenGetErrorRetryMaxNum.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.auth.IdentityAcquire;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;
import com.google.common.base.Strings;

/**
 * 消费者身份配置
 *
 */
@DResource(id = "com.alipay.sofa.rpc.consumer.identity.config")
public class DrmConsumerIdentityConfig {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DrmConsumerIdentityConfig.class);
    
    @DAttribute
    private volatile String     enabled;
    
    /**
     * Starts true, so the feature counts as enabled before any setEnabled call, and only
     * setEnabled changes it.
     */
    private volatile boolean    enabledBoolean                  = true;

    /**
     * Read only through getTokenAliveTimePercentage, which ignores values outside the open range 0
     * to 1.
     */
    @DAttribute
    private volatile double tokenAliveTimePercentage        = 0.8f;

    @DAttribute
    private volatile int        tokenMinAliveTimeBuffer         = 30000;

    @DAttribute
    private volatile int        tokenGetErrorRetryMaxNum        = 3;

    @DAttribute
    private volatile int tokenGetErrorScheduleInterval   = 100;

    @DAttribute
    private volatile int tokenScheduledMaxQueueSize      = 10000;
    
    /**
     * Null until setIdentityAcquire is called, and while it is null setEnabled skips the token
     * refresh.
     */
    private IdentityAcquire identityAcquire;

    public String getEnabled() {
        return enabled;
    }

    public DrmConsumerIdentityConfig setEnabled(String enabled) {
        DrmConfigChangeLogUtils.logChangedEvent("enabled", enabled);
        boolean newEnabledBoolean;
        // Null or empty input means enabled: for example, setEnabled("") stores "true" and yields
        // true.
        if (Strings.isNullOrEmpty(enabled)) {
            newEnabledBoolean = true;
            this.enabled = Boolean.TRUE.toString();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received enabled changed event. new value is null or empty. the effective value is {}",newEnabledBoolean);
            }
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(enabled) || Boolean.FALSE.toString().equalsIgnoreCase(enabled)) {
            // The match is case-insensitive, so "TRUE" is accepted; the string is stored as given,
            // and parseBoolean, which is also case-insensitive, gives the flag.
            this.enabled = enabled;
            newEnabledBoolean = Boolean.parseBoolean(enabled);
        } else {
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received enabled changed event. new value {} is illegal. the effective value is {}",enabled,enabledBoolean);
            }
            // Any other text, for example "yes", keeps the previous flag and leaves the stored
            // string unchanged.
            newEnabledBoolean = enabledBoolean;
        }
        //启用时需要立即刷新一下token
        if (identityAcquire != null && newEnabledBoolean) {
            // The refresh runs on every call that resolves to true, including repeat calls while
            // already enabled. It also runs before enabledBoolean is written, so during the
            // refresh isEnabledBoolean still returns the old value.
            identityAcquire.getAndRefreshToken(getTokenGetErrorRetryMaxNum(),false);
        }
        enabledBoolean = newEnabledBoolean;
        return this;
    }
    
    public boolean isEnabledBoolean() {
        return enabledBoolean;
    }
    
    public double getTokenAliveTimePercentage() {
        // Only values strictly between 0 and 1 are used; 0, 1.0 and 1.5 all fall back to 0.8.
        if (tokenAliveTimePercentage > 0d && tokenAliveTimePercentage < 1d) {
            return tokenAliveTimePercentage;
        }
        return 0.8f;
    }

    public DrmConsumerIdentityConfig setTokenAliveTimePercentage(double tokenAliveTimePercentage) {
        this.tokenAliveTimePercentage = tokenAliveTimePercentage;
        DrmConfigChangeLogUtils.logChangedEvent("tokenAliveTimePercentage", tokenAliveTimePercentage);
        return this;
    }

    public int getTokenMinAliveTimeBuffer() {
        // Zero or negative values, for example -5, fall back to 30000. The int getters below
        // follow the same pattern, each with its own field default.
        if (tokenMinAliveTimeBuffer <= 0) {
            return 30000;
        }
        return tokenMinAliveTimeBuffer;
    }

    public DrmConsumerIdentityConfig setTokenMinAliveTimeBuffer(int tokenMinAliveTimeBuffer) {
        this.tokenMinAliveTimeBuffer = tokenMinAliveTimeBuffer;
        DrmConfigChangeLogUtils.logChangedEvent("tokenMinAliveTimeBuffer", tokenMinAliveTimeBuffer);
        return this;
    }

    public int getTokenGetErrorRetryMaxNum() {
        if (tokenGetErrorRetryMaxNum <= 0) {
            return 3;
        }
        return tokenGetErrorRetryMaxNum;
    }

    public DrmConsumerIdentityConfig setTokenGetErrorRetryMaxNum(int tokenGetErrorRetryMaxNum) {
        this.tokenGetErrorRetryMaxNum = tokenGetErrorRetryMaxNum;
        DrmConfigChangeLogUtils.logChangedEvent("tokenGetErrorRetryMaxNum", tokenGetErrorRetryMaxNum);
        return this;
    }

    public int getTokenGetErrorScheduleInterval() {
        if (tokenGetErrorScheduleInterval <= 0) {
            return 100;
        }
        return tokenGetErrorScheduleInterval;
    }

    public DrmConsumerIdentityConfig setTokenGetErrorScheduleInterval(int tokenGetErrorScheduleInterval) {
        this.tokenGetErrorScheduleInterval = tokenGetErrorScheduleInterval;
        DrmConfigChangeLogUtils.logChangedEvent("tokenGetErrorScheduleInterval", tokenGetErrorScheduleInterval);
        return this;
    }

    public int getTokenScheduledMaxQueueSize() {
        if (tokenScheduledMaxQueueSize <= 0) {
            return 10000;
        }
        return tokenScheduledMaxQueueSize;
    }

    public DrmConsumerIdentityConfig setTokenScheduledMaxQueueSize(int tokenScheduledMaxQueueSize) {
        this.tokenScheduledMaxQueueSize = tokenScheduledMaxQueueSize;
        DrmConfigChangeLogUtils.logChangedEvent("tokenScheduledMaxQueueSize", tokenScheduledMaxQueueSize);
        return this;
    }

    public DrmConsumerIdentityConfig setIdentityAcquire(IdentityAcquire identityAcquire) {
        this.identityAcquire = identityAcquire;
        return this;
    }
}
