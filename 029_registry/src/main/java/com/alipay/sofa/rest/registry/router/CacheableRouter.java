/*
 * Puts a lookup cache in front of BaseRouter's routing, keyed by the context's selection_key
 * value. A hit returns the stored list without looking at the nodes passed in; a miss routes
 * normally and stores the result. Entries leave only through removeCache, which
 * CacheRefreshListener calls on registry updates.
 */
package com.alipay.sofa.rest.registry.router;

import com.alipay.sofa.rest.registry.core.Context;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class CacheableRouter extends BaseRouter implements Router {

    private static final Logger                logger    = LoggerFactory
                                                             .getLogger(CacheableRouter.class);

    /**
     * Static, so every CacheableRouter instance reads and writes the same entries.
     */
    private static final Map<Object, List<Node>> cache     = new ConcurrentHashMap<Object, List<Node>>();

    private static final int                   MAX_SIZE  = 1000;

    private static final List<Node>            EMPTY_NODES = Lists
                                                             .newArrayListWithCapacity(0);

    @Override
    public List<Node> route(List<Node> nodes, Context context) {
        List<Node> nodez = null;
        Object selectionkey = context.get("selection_key");
        // Without a selection_key the cache is bypassed and every call routes afresh.
        if (selectionkey != null && (nodez = cache.get(selectionkey)) != null) {
            return nodez;
        }
        nodez = super.route(nodes, context);
        // ConcurrentHashMap rejects null keys
        if (selectionkey != null) {
            addCache(selectionkey, nodez);
        }
        return nodez;
    }

    public void addCache(Object key, List<Node> nodes) {
        // Once the map holds more than MAX_SIZE entries, new keys are skipped rather than
        // replacing old ones, and existing entries still serve hits.
        if (cache.size() > MAX_SIZE) {
            logger.warn("add cache failed!Router cache is full!(size=" + MAX_SIZE + ")");
            return;
        }
        if (nodes == null) {
            nodes = EMPTY_NODES;
        }
        cache.put(key, nodes);
    }

    public void removeCache(Object key) {
        logger.info("route cache refreshed! cause by registry key:" + key + " is updated!");
        cache.remove(key);
    }
}
