/*
 * Keeps a per-key map of zone name to node list up to date off the caller's thread and announces
 * each change. register hands the work to a shared pool, whose task reads the current nodes
 * through getCurrentNodes, stores the new ones through doRegister and then fires a
 * ServiceRegistryUpdatedEvent carrying both. Subclasses own the storage; this class owns only the
 * threading and the event. Registration is asynchronous, so a read made right after register may
 * still see the old nodes.
 */
package com.alipay.sofa.rest.registry.entry;

import com.alipay.sofa.rest.registry.common.event.EventProcessService;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.event.ServiceRegistryUpdatedEvent;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractRegistry implements Registry {
    private final static Logger                  logger         = LoggerFactory
                                                                    .getLogger(AbstractRegistry.class);

    /**
     * One core thread drains a queue bounded at 100 tasks. Extra threads, up to the processor
     * count, start only once that queue is full and end as soon as they are idle. Beyond that,
     * AbortPolicy makes submit throw RejectedExecutionException straight out of register. Once
     * extra threads run, two updates for the same key may finish out of order.
     */
    private final static ExecutorService         REFRESH_POOL   = new ThreadPoolExecutor(
                                                                    1,
                                                                    Runtime.getRuntime()
                                                                        .availableProcessors(),
                                                                    0,
                                                                    TimeUnit.MILLISECONDS,
                                                                    new LinkedBlockingQueue<Runnable>(
                                                                        100),
                                                                    getNamedThreadFactory(),
                                                                    new ThreadPoolExecutor.AbortPolicy());

    /**
     * Optional; when it is not injected, updates are stored but no event is fired.
     */
    private EventProcessService                  eventProcessService;

    @Inject(optional = true)
    public void setEventProcessService(EventProcessService eventProcessService) {
        this.eventProcessService = eventProcessService;
    }

    @Override
    public final void register(final Object key, final Map<String, List<Node>> zoneDatas) {
        logger.debug("refresh registry with new nodes!{}", zoneDatas);
        REFRESH_POOL.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old nodes must be read before doRegister replaces them, or the event
                    // could not report the previous state.
                    Map<String, List<Node>> currentZoneNodes = getCurrentNodes(key);
                    doRegister(key, zoneDatas);
                    fireRegistered(key, zoneDatas,
                        currentZoneNodes != null ? Collections.unmodifiableMap(currentZoneNodes)
                            : null);
                } catch (Throwable e) {
                    // Failures are only logged with their message, and the caller of register
                    // never learns of them.
                    logger.warn("refresh registry with new nodes fail!err:{}", e.getMessage());
                }
            }
        });
    }

    protected abstract void doRegister(Object key, Map<String, List<Node>> zoneDatas);

    private void fireRegistered(Object key, Map<String, List<Node>> newZoneNodes,
                                Map<String, List<Node>> oldZoneNodes) {
        if (eventProcessService != null) {
            eventProcessService.fire(new ServiceRegistryUpdatedEvent(key, newZoneNodes,
                oldZoneNodes));
        }
    }

    /**
     * Can return null for a key never registered; the event then carries null as the old nodes.
     */
    protected abstract Map<String, List<Node>> getCurrentNodes(Object key);

    /**
     * Daemon threads, so pending refreshes do not keep the JVM alive.
     */
    private static ThreadFactory getNamedThreadFactory() {
        return new ThreadFactoryBuilder()
            .setNameFormat("service-discovery-refresh-pool-%d").setDaemon(true).build();
    }

}
