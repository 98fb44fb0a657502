/*
 * Holds the inputs to one signature: request path, method, body bytes, and the key id with its
 * secret.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.domain;

/**
 * 签名模型：请求路径、方法、body体和签名密钥
 */
public class SignRequest {

    private String uri;

    private String method;

    private byte[] body;

    private String keyId;

    private String secretKey;

    public SignRequest(String uri, String method, byte[] body, String keyId, String secretKey) {
        this.uri = uri;
        this.method = method;
        // The body array is stored by reference, not copied, so later changes to it show through
        // getBody.
        this.body = body;
        this.keyId = keyId;
        this.secretKey = secretKey;
    }

    public String getUri() {
        return uri;
    }

    public String getMethod() {
        return method;
    }

    public byte[] getBody() {
        return body;
    }

    public String getKeyId() {
        return keyId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
