/*
 * Guice module wiring the Alipay plugin service manager, the plugin service manager hook and the
 * namespace handler resolver hook to their default implementations.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration.module;

import com.alipay.sofa.runtime.alipaycomp.ceintegration.manager.DefaultAlipayPluginServiceManager;
import com.alipay.sofa.runtime.alipaycomp.ceintegration.manager.DefaultPluginServiceManagerHook;
import com.alipay.sofa.runtime.alipaycomp.ceintegration.resolver.NamespaceHandlerResolverHookImpl;
import com.alipay.sofa.runtime.alipaycomp.spi.manager.AlipayPluginServiceManager;
import com.alipay.sofa.runtime.ce.integration.hook.NamespaceHandlerResolverHook;
import com.alipay.sofa.runtime.spi.manager.PluginServiceManagerHook;
import com.alipay.sofa.runtime.utils.SofaGuiceModule;

public class AlipayPluginServiceManagerModule extends SofaGuiceModule {
    @Override
    protected void configure() {
        // The two manager classes carry @Singleton, so each injector hands out one shared instance
        // of each, which keeps the manager's per-app caches in one place.
        bind(AlipayPluginServiceManager.class).to(DefaultAlipayPluginServiceManager.class);
        bind(PluginServiceManagerHook.class).to(DefaultPluginServiceManagerHook.class);
        bind(NamespaceHandlerResolverHook.class).to(NamespaceHandlerResolverHookImpl.class);
    }
}
