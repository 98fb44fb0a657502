/*
 * Binds EventProcessService as a singleton, so one injector shares a single listener registry.
 */
package com.alipay.sofa.cluster.core.module;

import com.alipay.sofa.cluster.common.event.EventProcessService;
import com.google.inject.Singleton;

/**
 * 核心模块
 *
 */
public class CoreModule extends ClusterModule {

    @Override
    protected void configure() {
        bind(EventProcessService.class).in(Singleton.class);
    }

}
