/*
 * Binds the registry wiring shared by every registry back end and leaves subclasses to name the
 * concrete RegistryService class.
 */
package com.alipay.sofa.rest.registry.module;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.core.module.ClusterModule;
import com.alipay.sofa.rest.registry.core.spi.ClusterProvider;
import com.alipay.sofa.rest.registry.entry.DefaultRegistry;
import com.alipay.sofa.rest.registry.entry.DefaultRegistryClusterProvider;
import com.alipay.sofa.rest.registry.entry.Registry;
import com.google.inject.Scopes;

public abstract class AbstractRegistryModule extends ClusterModule {

    @Override
    protected void configure() {

        bind(RegistryService.class).to(getRegistryServiceClass()).in(Scopes.SINGLETON);
        // ClusterProvider has no scope here, so each injection gets a new
        // DefaultRegistryClusterProvider unless that class declares a scope itself.
        bind(ClusterProvider.class).to(DefaultRegistryClusterProvider.class);

        bind(RegistryService.SubscribeCallback.class).to(DefaultRegistry.class).in(Scopes.SINGLETON);
        bind(Registry.class).to(DefaultRegistry.class).in(Scopes.SINGLETON);
    }

    /**
     * Called during configure; the returned class is bound as the singleton RegistryService.
     */
    protected abstract Class<? extends RegistryService> getRegistryServiceClass();
}
