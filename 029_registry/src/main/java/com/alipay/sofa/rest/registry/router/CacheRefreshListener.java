/*
 * Invalidates cached routes when the registry reports a change. Each ServiceRegistryUpdatedEvent
 * removes the cache entry whose key equals the event's key, and events are ignored when no
 * CacheableRouter was injected.
 */
package com.alipay.sofa.rest.registry.router;

import com.alipay.sofa.rest.registry.common.event.EventListener;
import com.alipay.sofa.rest.registry.event.ServiceRegistryUpdatedEvent;
import com.google.inject.Inject;

public class CacheRefreshListener implements EventListener<ServiceRegistryUpdatedEvent> {
    private CacheableRouter cacheableRouter;

    /**
     * Optional, so the listener can be created when no CacheableRouter is bound.
     */
    @Inject(optional = true)
    public void setCacheableRouter(CacheableRouter cacheableRouter) {
        this.cacheableRouter = cacheableRouter;
    }

    @Override
    public Class<ServiceRegistryUpdatedEvent> supportsEventType() {
        return ServiceRegistryUpdatedEvent.class;
    }

    @Override
    public void onEvent(ServiceRegistryUpdatedEvent event) {
        if (cacheableRouter != null) {
            cacheableRouter.removeCache(event.getKey());
        }
    }
}
