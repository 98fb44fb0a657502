/*
 * Guice module binding PluginServiceManager to DefaultPluginServiceManager. Because that class is
 * @Singleton, injection shares one instance and its per-application caches.
 */
package com.alipay.sofa.runtime.ce.integration.manager;

import com.alipay.sofa.runtime.spi.manager.PluginServiceManager;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;

/**
 * class PluginServiceManagerModule
 *
 */
public class PluginServiceManagerModule extends SofaGuiceModule {

    /**
     * configure
     */
    protected void configure() {
        bind(PluginServiceManager.class).to(DefaultPluginServiceManager.class);
    }
}
