/*
 * Holds two provider-side authorization switches. authLogEnabled arrives as a string, and
 * setAuthLogEnabled parses it into authLogEnabledBoolean, which defaults to true.
 * rejectRequestWhenNoAuthRule is a plain boolean, default false, and its setter stores the value
 * without logging the change.
 */
package com.alipay.sofa.rpc.config;

import com.alipay.drm.client.api.annotation.DAttribute;
import com.alipay.drm.client.api.annotation.DResource;
import com.alipay.sofa.rpc.log.Logger;
import com.alipay.sofa.rpc.log.LoggerFactory;
import com.alipay.sofa.rpc.utils.DrmConfigChangeLogUtils;
import com.google.common.base.Strings;

/**
 * 服务端授权配置
 *
 */
@DResource(id = "com.alipay.sofa.rpc.provider.auth.config")
public class DrmProviderAuthConfig {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(DrmProviderAuthConfig.class);
    
    @DAttribute
    private volatile String     authLogEnabled;

    @DAttribute
    private volatile boolean rejectRequestWhenNoAuthRule = false;

    /**
     * Read through isAuthLogEnabledBoolean; it stays true until setAuthLogEnabled receives a
     * case-insensitive "false".
     */
    private volatile boolean    authLogEnabledBoolean             = true;
    
    public String getAuthLogEnabled() {
        return authLogEnabled;
    }

    public DrmProviderAuthConfig setAuthLogEnabled(String authLogEnabled) {
        DrmConfigChangeLogUtils.logChangedEvent("authLogEnabled", authLogEnabled);
        // Null or empty input is treated as true, and the stored string becomes "true".
        if (Strings.isNullOrEmpty(authLogEnabled)) {
            this.authLogEnabled = Boolean.TRUE.toString();
            authLogEnabledBoolean = true;
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received authLogEnabled changed event. new value is null or empty. the effective value is " + authLogEnabledBoolean);
            }
        } else if (Boolean.TRUE.toString().equalsIgnoreCase(authLogEnabled) || Boolean.FALSE.toString().equalsIgnoreCase(authLogEnabled)) {
            // "False" in any letter case is accepted, stored as given and parsed to false.
            this.authLogEnabled = authLogEnabled;
            authLogEnabledBoolean = Boolean.parseBoolean(authLogEnabled);
        } else {
            // Unrecognised text such as "on" changes neither the string nor the flag; only an info
            // log records it.
            if (LOGGER.isInfoEnabled()) {
                LOGGER.info("Received authLogEnabled changed event. new value " + authLogEnabled + " is illegal. the effective value is " + authLogEnabledBoolean);
            }
        }
        return this;
    }
    
    public boolean isAuthLogEnabledBoolean() {
        return authLogEnabledBoolean;
    }

    public boolean isRejectRequestWhenNoAuthRule() {
        return rejectRequestWhenNoAuthRule;
    }

    public void setRejectRequestWhenNoAuthRule(boolean rejectRequestWhenNoAuthRule) {
        this.rejectRequestWhenNoAuthRule = rejectRequestWhenNoAuthRule;
    }
}
