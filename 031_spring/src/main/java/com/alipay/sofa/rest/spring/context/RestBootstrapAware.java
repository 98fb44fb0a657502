/*
 * Lets a bean receive the REST Bootstrap through a setter callback.
 */
package com.alipay.sofa.rest.spring.context;

import com.alipay.sofa.rest.Bootstrap;

public interface RestBootstrapAware {
    void setBootstrap(Bootstrap bootstrap);
}
