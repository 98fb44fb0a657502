/*
 * Wraps the SSLContext the client uses for HTTPS calls.
 */
package com.alipay.sofa.gateway.api.domain;

import javax.net.ssl.SSLContext;

/**
 * SSL证书配置：由客户端证书和信任库构造的 SSLContext
 */
public class ApiSSLKey {

    private SSLContext sslContext;

    public ApiSSLKey(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    public SSLContext getSslContext() {
        return sslContext;
    }
}
