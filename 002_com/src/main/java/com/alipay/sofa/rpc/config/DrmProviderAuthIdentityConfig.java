/*
 * Holds provider identity-check settings as volatile fields with defaults. Two switches, enabled
 * and forceAuthIdentify, arrive as strings and are parsed into boolean companions that are read
 * through isEnabledBoolean and isForceAuthIdentifyBoolean. The two setters treat null or empty
 * input differently. Numeric setters store the raw value, log it through DrmConfigChangeLogUtils
 * and return this for chaining, and each numeric getter returns its field default when the stored
 * value is zero or negative.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;
import com.google.common.base.Strings;

/**
 * 服务端身份校验配置
 *
 */
@DResource(id = "com.alipay.sofa.rpc.provider.auth.identity.config")
public class DrmProviderAuthIdentityConfig {

    private static final Logger LOGGER = LoggerFactory.getLogger(DrmProviderAuthIdentityConfig.class);

    @DAttribute
    private volatile String     enabled;

    /**
     * Starts true, so identity checking counts as on before any setEnabled call.
     */
    private volatile boolean    enabledBoolean             = true;

    @DAttribute
    private volatile int        failBufferTime             = 30000;

    @DAttribute
    private volatile int        errorRetryMaxNum           = 3;

    @DAttribute
    private volatile int        errorBufferTime            = 100;

    @DAttribute
    private volatile int        totalBufferCount            = 10000;

    @DAttribute
    private volatile int        bufferScheduledMaxQueueSize = 10000;

    @DAttribute
    private volatile int        retryScheduledMaxQueueSize  = 10000;

    @DAttribute
    //是否强制要求必须上传token
    private volatile String     forceAuthIdentify;

    /**
     * Starts false, which is also the value setForceAuthIdentify gives for null or empty input.
     */
    private volatile boolean    forceAuthIdentifyBoolean;

    public String getEnabled() {
        return enabled;
    }

    public DrmProviderAuthIdentityConfig setEnabled(String enabled) {
        DrmConfigChangeLogUtils.logChangedEvent("enabled", enabled);
        // Null or empty input means enabled: the string becomes "true" and the flag true. In
        // setForceAuthIdentify the same input means false.
        if (Strings.isNullOrEmpty(enabled)) {
            enabledBoolean = true;
            this.enabled = Boolean.TRUE.toString();
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received enabled changed event. new value is null or empty. the effective value is {}", enabledBoolean);
            }
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(enabled) || Boolean.FALSE.toString().equalsIgnoreCase(enabled)) {
            // Matching is case-insensitive, so "False" is stored as given and parses to false.
            this.enabled = enabled;
            enabledBoolean = Boolean.parseBoolean(enabled);
        } else {
            // Other text, for example "1", leaves both the string and the flag at their previous
            // values.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received enabled changed event. new value {} is illegal. the effective value is {}", enabled,enabledBoolean);
            }
        }
        return this;
    }

    public boolean isEnabledBoolean() {
        return enabledBoolean;
    }

    public int getFailBufferTime() {
        // Zero or less falls back to 30000; a value such as 5000 is returned unchanged.
        if (failBufferTime <= 0) {
            return 30000;
        }
        return failBufferTime;
    }

    public DrmProviderAuthIdentityConfig setFailBufferTime(int failBufferTime) {
        this.failBufferTime = failBufferTime;
        DrmConfigChangeLogUtils.logChangedEvent("failBufferTime", failBufferTime);
        return this;
    }

    public int getErrorBufferTime() {
        // Zero or less falls back to 100.
        if (errorBufferTime <= 0) {
            return 100;
        }
        return errorBufferTime;
    }

    public DrmProviderAuthIdentityConfig setErrorBufferTime(int errorBufferTime) {
        this.errorBufferTime = errorBufferTime;
        DrmConfigChangeLogUtils.logChangedEvent("errorBufferTime", errorBufferTime);
        return this;
    }

    public int getTotalBufferCount() {
        // Non-positive counts fall back to 10000, the same default that both queue-size getters
        // below use.
        if (totalBufferCount <= 0) {
            return 10000;
        }
        return totalBufferCount;
    }

    public DrmProviderAuthIdentityConfig setTotalBufferCount(int totalBufferCount) {
        this.totalBufferCount = totalBufferCount;
        DrmConfigChangeLogUtils.logChangedEvent("totalBufferCount", totalBufferCount);
        return this;
    }

    public int getErrorRetryMaxNum() {
        // Zero or less falls back to 3.
        if (errorRetryMaxNum <= 0) {
            return 3;
        }
        return errorRetryMaxNum;
    }

    public DrmProviderAuthIdentityConfig setErrorRetryMaxNum(int errorRetryMaxNum) {
        this.errorRetryMaxNum = errorRetryMaxNum;
        DrmConfigChangeLogUtils.logChangedEvent("errorRetryMaxNum", errorRetryMaxNum);
        return this;
    }

    public int getBufferScheduledMaxQueueSize() {
        // For example, a stored 0 or -1 reads back as 10000.
        if (bufferScheduledMaxQueueSize <= 0) {
            return 10000;
        }
        return bufferScheduledMaxQueueSize;
    }

    public DrmProviderAuthIdentityConfig setBufferScheduledMaxQueueSize(int bufferScheduledMaxQueueSize) {
        this.bufferScheduledMaxQueueSize = bufferScheduledMaxQueueSize;
        DrmConfigChangeLogUtils.logChangedEvent("bufferScheduledMaxQueueSize", bufferScheduledMaxQueueSize);
        return this;
    }

    public int getRetryScheduledMaxQueueSize() {
        // Uses the same rule and default as getBufferScheduledMaxQueueSize, but the two fields are
        // set independently.
        if (retryScheduledMaxQueueSize <= 0) {
            return 10000;
        }
        return retryScheduledMaxQueueSize;
    }

    public DrmProviderAuthIdentityConfig setRetryScheduledMaxQueueSize(int retryScheduledMaxQueueSize) {
        this.retryScheduledMaxQueueSize = retryScheduledMaxQueueSize;
        DrmConfigChangeLogUtils.logChangedEvent("retryScheduledMaxQueueSize", retryScheduledMaxQueueSize);
        return this;
    }

    public String getForceAuthIdentify() {
        return forceAuthIdentify;
    }

    public DrmProviderAuthIdentityConfig setForceAuthIdentify(String forceAuthIdentify) {
        DrmConfigChangeLogUtils.logChangedEvent("forceAuthIdentify", forceAuthIdentify);
        // Null or empty input turns forcing off: the string becomes "false" and the flag false.
        if (Strings.isNullOrEmpty(forceAuthIdentify)) {
            this.forceAuthIdentify = Boolean.FALSE.toString();
            forceAuthIdentifyBoolean = false;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received forceAuthIdentify changed event. new value is null or empty. the effective value is " + forceAuthIdentifyBoolean);
            }
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(forceAuthIdentify) || Boolean.FALSE.toString().equalsIgnoreCase(forceAuthIdentify)) {
            // A case-insensitive "true" or "false" is stored as given, so "TRUE" is stored as
            // typed and parses to true.
            this.forceAuthIdentify = forceAuthIdentify;
            forceAuthIdentifyBoolean = Boolean.parseBoolean(forceAuthIdentify);
        } else {
            // Unrecognised values leave the previous setting in force and are only logged.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received forceAuthIdentify changed event. new value " + forceAuthIdentify + " is illegal. the effective value is " + forceAuthIdentifyBoolean);
            }
        }
        return this;
    }

    public boolean isForceAuthIdentifyBoolean() {
        return forceAuthIdentifyBoolean;
    }
}
