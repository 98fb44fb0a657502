package com.alipay.boot.middleware.config.spring.namespace.spi;

/**
 * wrap the xml namespace for middleware
 **/
public interface Slite2MiddlewareTagNameSupport {

    /**
     * the name tag supported by this parser
     * e.g.
     * calculator-service
     * @return the supported tag name
     */
    String supportTagName();
}
