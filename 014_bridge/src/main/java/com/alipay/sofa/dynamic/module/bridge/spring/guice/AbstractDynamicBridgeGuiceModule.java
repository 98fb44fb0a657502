/*
 * Base type that ServiceLoader looks up to find bridge Guice modules.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.guice;

import com.google.inject.AbstractModule;

public abstract class AbstractDynamicBridgeGuiceModule extends AbstractModule {
}
