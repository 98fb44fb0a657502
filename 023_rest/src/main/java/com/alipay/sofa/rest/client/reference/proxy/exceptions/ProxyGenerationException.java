/*
 * Unchecked exception whose only constructor wraps another throwable as its cause, for proxy
 * generation failures.
 */
package com.alipay.sofa.rest.client.reference.proxy.exceptions;

/**
 * Proxy generation exception
 *
 */
public class ProxyGenerationException extends RuntimeException {

    public ProxyGenerationException(Throwable e) {
        super(e);
    }
}
