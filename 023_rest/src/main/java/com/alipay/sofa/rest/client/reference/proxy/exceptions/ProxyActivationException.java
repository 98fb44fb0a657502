/*
 * Unchecked exception whose only constructor wraps another throwable as its cause, for proxy
 * activation failures.
 */
package com.alipay.sofa.rest.client.reference.proxy.exceptions;

/**
 * Proxy activation exception
 *
 */
public class ProxyActivationException extends RuntimeException {

    public ProxyActivationException(Throwable e) {
        super(e);
    }
}
