/*
 * Reads two authorization settings once, when the object is built, and keeps them as raw strings:
 * whether to log when an auth rule is hit and whether identity checks are forced. Each value comes
 * from the JVM system property of that name. When the property is null or empty, it falls back to
 * the environment variable of the same name. Later changes are not seen by an existing instance.
 */
package com.alipay.sofa.rpc.utils;

import com.google.common.base.Strings;

/**
 * 鉴权prodiver相关的配置
 */
public class AuthConfigUtils {
    /**
     * 命中鉴权规则时是否打印
     */
    private String isLogWhenAuthRuleHit;

    /**
     * 是否强制校验Identity
     */
    private String isForceAuthIdentify;

    /**
     * Getter method for property <tt>isLogWhenAuthRuleHit</tt>.
     *
     * @return property value of isLogWhenAuthRuleHit
     */
    public String getIsLogWhenAuthRuleHit() {
        return isLogWhenAuthRuleHit;
    }

    /**
     * Getter method for property <tt>isForceAuthIdentify</tt>.
     *
     * @return property value of isForceAuthIdentify
     */
    public String getIsForceAuthIdentify() {
        return isForceAuthIdentify;
    }

    public AuthConfigUtils() {
        super();
        isLogWhenAuthRuleHit = isLogWhenAuthRuleHit();
        isForceAuthIdentify = isForceAuthIdentify();
    }

    /**
     * Returns v unchanged when it is true or false in any letter case, so "TRUE" stays "TRUE";
     * anything else, including null, gives null.
     */
    public static String getValidatedBoolean(String v) {
        if (Boolean.TRUE.toString().equalsIgnoreCase(v)
            || Boolean.FALSE.toString().equalsIgnoreCase(v)) {
            return v;
        }
        return null;
    }

    private String isLogWhenAuthRuleHit() {
        String logEnabled = System.getProperty("SOFA_RPC_AUTH_LOG_ENABLED");
        if (!Strings.isNullOrEmpty(logEnabled)) {
            return logEnabled;
        }
        return System.getenv("SOFA_RPC_AUTH_LOG_ENABLED");
    }

    private String isForceAuthIdentify() {
        String forceIdentityEnabled = System.getProperty("SOFA_RPC_FORCE_IDENTIFY_ENABLED");
        if (!Strings.isNullOrEmpty(forceIdentityEnabled)) {
            return forceIdentityEnabled;
        }
        return System.getenv("SOFA_RPC_FORCE_IDENTIFY_ENABLED");
    }
}
