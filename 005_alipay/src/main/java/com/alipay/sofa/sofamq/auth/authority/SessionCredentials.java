/*
 * Mutable credential holder whose fields are volatile, so a thread that reads them sees the last
 * update.
 */
package com.alipay.sofa.sofamq.auth.authority;

import java.util.Properties;

/**
 * The access key, secret key and security token with which a client signs its requests.
 */
public class SessionCredentials {

    private volatile String accessKey;

    private volatile String secretKey;

    private volatile String securityToken;

    /**
     * Only keys present in the properties replace a value, and the value is trimmed: " ak "
     * becomes "ak", an empty string is kept, and an absent key leaves the old value.
     */
    public void updateContent(Properties properties) {
        String value = properties.getProperty("accessKey");
        if (value != null) {
            accessKey = value.trim();
        }
        value = properties.getProperty("secretKey");
        if (value != null) {
            secretKey = value.trim();
        }
        value = properties.getProperty("securityToken");
        if (value != null) {
            securityToken = value.trim();
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public String getSecurityToken() {
        return securityToken;
    }
}
