/*
 * Router that memoizes BaseRouter results per "selection_key" context value. Entries are added on
 * a cache miss and removed through removeCache, which CacheRefreshListener calls when the registry
 * reports an update for that key.
 */
package com.alipay.sofa.cluster.router;

import com.alipay.sofa.cluster.core.Context;
import com.alipay.sofa.cluster.core.node.Node;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * cache: hashselectionkey-list<node>
 *
 */
@Deprecated
public class CacheableRouter extends BaseRouter implements Router {
    private static final Logger    logger      = LoggerFactory.getLogger(CacheableRouter.class);
    /**
     * Static, so one map serves every CacheableRouter instance. ConcurrentHashMap allows route and
     * removeCache to run on different threads.
     */
    private static final Map<Object, List<Node>> cache       = new ConcurrentHashMap<Object, List<Node>>();
    private static final int                     MAX_SIZE    = 1000;
    private static final List<Node>              EMPTY_NODES = Lists.newArrayListWithCapacity(0);

    @Override
    public List<Node> route(List<Node> nodes, Context context) {

        List<Node> nodez = null;
        Object selectionkey = context.get("selection_key");
        // A hit returns the stored list without looking at the given nodes. Calls with no
        // selection_key bypass the cache entirely.
        if (selectionkey != null && (nodez = cache.get(selectionkey)) != null) {
            return nodez;
        }

        nodez = super.route(nodes, context);
        if (selectionkey != null) {
            addCache(selectionkey, nodez);
        }
        return nodez;
    }

    public void addCache(Object key, List<Node> nodes) {
        // With MAX_SIZE 1000, a map holding 1000 entries still accepts one more and reaches 1001.
        // From then on new keys are only logged, until removeCache frees space.
        if (cache.size() > MAX_SIZE) {
            logger.warn("add cache failed!Router cache is full!(size=" + MAX_SIZE+")");
            return;
        }
        // ConcurrentHashMap rejects null values, so a null route result is stored as the shared
        // empty list.
        if (nodes == null) {
            nodes = EMPTY_NODES;
        }
        cache.put(key, nodes);
    }

    public void removeCache(Object key) {
        logger.info("route cache refreshed! cause by registry key:" + key +" is updated!");
        cache.remove(key);
    }
}
