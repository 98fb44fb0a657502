/*
 * Guice module that wires the registry layer. Subclasses choose the RegistryService
 * implementation, and the module binds the cluster provider and points both the Registry and
 * RegistryService subscription-callback interfaces at DefaultRegistry.
 */
package com.alipay.sofa.cluster.registry.module;

import com.alipay.sofa.cluster.core.module.ClusterModule;
import com.alipay.sofa.cluster.core.spi.ClusterProvider;
import com.alipay.sofa.cluster.registry.DefaultRegistry;
import com.alipay.sofa.cluster.registry.DefaultRegistryClusterProvider;
import com.alipay.sofa.cluster.registry.Registry;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.google.inject.Scopes;

public abstract class AbstractRegistryModule extends ClusterModule {

    @Override
    protected void configure() {
        bind(RegistryService.class).to(getRegistryServiceClass()).in(Scopes.SINGLETON);
        bind(ClusterProvider.class).to(DefaultRegistryClusterProvider.class);
        // Registry updates reach DefaultRegistry through this callback binding.
        bind(RegistryService.SubscribeCallback.class).to(DefaultRegistry.class).in(Scopes.SINGLETON);
        bind(Registry.class).to(DefaultRegistry.class).in(Scopes.SINGLETON);
    }

    /**
     * The class returned here becomes the singleton-scoped RegistryService binding in configure.
     */
    protected abstract Class<? extends RegistryService> getRegistryServiceClass();
}
