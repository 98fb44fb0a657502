/*
 * Defines a single-method callback hook that receives a Bootstrap instance.
 */
package com.alipay.sofa.rest.spi;

import com.alipay.sofa.rest.Bootstrap;

public interface BootstrapInstantiationAwarePostProcessor {
    void postProcessAfterInstantiation(Bootstrap bootstrap);
}
