/*
 * Base registry that applies node-list updates asynchronously. register queues a task on a shared
 * pool; the task reads the previous list, lets the subclass store the new one, and fires a
 * ServiceRegistryUpdatedEvent with the key, the new list and a read-only view of the old list.
 * Subclasses supply getCurrentNodes and doRegister. The event service is optional: without it,
 * updates are still stored but nobody is notified.
 */
package com.alipay.sofa.cluster.registry;

import com.alipay.sofa.cluster.common.event.EventProcessService;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.registry.event.ServiceRegistryUpdatedEvent;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * base registry, refreshes node lists asynchronously and fires update events
 *
 */
public abstract class AbstractRegistry implements Registry {

    /**
     * logger
     */
    private static final Logger     logger       = LoggerFactory.getLogger(AbstractRegistry.class);

    /**
     * refresh pool
     */
    private static final ExecutorService REFRESH_POOL = new ThreadPoolExecutor(1,
        Runtime.getRuntime().availableProcessors(), 0, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(100), getNamedThreadFactory(),
        new ThreadPoolExecutor.AbortPolicy());

    /**
     * event process service
     */
    private EventProcessService eventProcessService;

    /**
     * override setter method with {@link Inject} for optional
     * @param eventProcessService
     */
    @Inject(optional = true)
    public void setEventProcessService(EventProcessService eventProcessService) {
        // May stay null when no EventProcessService is bound, since the injection is optional;
        // fireRegistered checks for that.
        this.eventProcessService = eventProcessService;
    }

    /**
     * refresh list
     * @param key
     * @param nodeList
     */
    @Override
    public final  void register(final Object key, final List<Node> nodeList) {
        logger.debug("refresh registry with new nodes!{}", nodeList);

        // register returns before the list is stored. Once 100 tasks are queued and every pool
        // thread is busy, AbortPolicy makes submit throw RejectedExecutionException to the caller.
        REFRESH_POOL.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The old list is read before doRegister replaces it, so the event can report
                    // both versions.
                    List<Node> currentNodes = getCurrentNodes(key);
                    doRegister(key, nodeList);
                    fireRegistered(key, nodeList, currentNodes != null ? Collections
                            .unmodifiableList(currentNodes) : null);
                } catch (Throwable e) {
                    // A failure in reading, storing or firing is logged by message only and not
                    // rethrown, so the caller never learns of it.
                    logger.warn("refresh registry with new nodes fail!err:{}", e.getMessage());
                }
            }
        });
    }

    protected abstract void doRegister(Object key, List<Node> nodeList);

    /**
     * fire event
     * @param key
     * @param nodes
     * @param oldNodes
     */
    private void fireRegistered(Object key, List<Node> nodes, List<Node> oldNodes) {

        if (eventProcessService != null) {

            eventProcessService.fire(new ServiceRegistryUpdatedEvent(key, nodes, oldNodes));
        }
    }

    /**
     * get current nodes
     *
     * @param key
     * @return
     */
    protected abstract List<Node> getCurrentNodes(Object key);

    /**
     * get thread factory
     * @return
     */
    private static ThreadFactory getNamedThreadFactory() {
        // Daemon threads keep the pool from holding the JVM open at exit.
        return new ThreadFactoryBuilder().setNameFormat("service-discovery-refresh-pool-%d")
            .setDaemon(true).build();
    }
}
