/*
 * Event listener that evicts a CacheableRouter entry whenever a ServiceRegistryUpdatedEvent
 * arrives, using the event's key as the cache key.
 */
package com.alipay.sofa.cluster.router;

import com.alipay.sofa.cluster.common.event.EventListener;
import com.alipay.sofa.cluster.registry.event.ServiceRegistryUpdatedEvent;
import com.google.inject.Inject;

public class CacheRefreshListener implements EventListener<ServiceRegistryUpdatedEvent> {

    private CacheableRouter cacheableRouter;

    /**
     * Optional injection: with no CacheableRouter binding the field stays null and onEvent does
     * nothing.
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
