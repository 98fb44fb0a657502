/*
 * Binds EventProcessService as a singleton, so every lookup from one injector shares one listener
 * registry.
 */
package com.alipay.sofa.rest.registry.core.module;

import com.alipay.sofa.rest.registry.common.event.EventProcessService;
import com.google.inject.Singleton;

public class CoreModule extends ClusterModule {

    @Override
    protected void configure() {
        bind(EventProcessService.class).in(Singleton.class);
    }
}
