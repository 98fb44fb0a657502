/*
 * Pairs a key id with the secret key used for signing, both fixed at construction.
 */
package com.alipay.sofa.gateway.api.domain;

/**
 * 签名密钥对
 */
public class ApiSecretKey {

    private String keyId;

    private String secretKey;

    public ApiSecretKey(String keyId, String secretKey) {
        this.keyId = keyId;
        this.secretKey = secretKey;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
