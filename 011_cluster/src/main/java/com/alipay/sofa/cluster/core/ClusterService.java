/*
 * Static facade that forwards each call to one shared ClusterEngine held in an atomic reference.
 * It starts with a default engine built from ServiceLoader modules; setClusterEngine may replace
 * it once, and calls made before that go to the default engine.
 */
package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.alipay.sofa.cluster.common.event.EventListener;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.loadbalance.LoadBalancer;
import com.alipay.sofa.cluster.loadbalance.strategy.Strategy;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.alipay.sofa.cluster.router.Router;
import com.alipay.sofa.cluster.router.rule.Rule;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class ClusterService implements ClusterConstant {

    /**
     * Created when the class loads, so ServiceLoader discovery runs even if setClusterEngine later
     * replaces it.
     */
    private static ClusterEngine DEFAULT           = new ClusterEngine();

    private static AtomicReference<ClusterEngine> clusterEngineRef = new AtomicReference<ClusterEngine>(
                                                                       DEFAULT);

    /**
     * compareAndSet succeeds only while the default is still current, so a second call fails with
     * IllegalStateException.
     */
    public static void setClusterEngine(ClusterEngine clusterEngine) {
        Preconditions.checkState(clusterEngineRef.compareAndSet(DEFAULT, clusterEngine),
            "Only can init once!");
    }

    /**
     * Each method reads the reference per call, so it acts on whichever engine is current at that
     * moment.
     */
    public static void setRouteRules(Rule... routeRules) {
        clusterEngineRef.get().setRouteRules(routeRules);
    }

    public static void setLoadBalanceStrategy(Strategy loadBalanceStrategy) {
        clusterEngineRef.get().setLoadBalanceStrategy(loadBalanceStrategy);
    }

    public static void addListeners(EventListener... listeners) {
        clusterEngineRef.get().addListeners(listeners);
    }

    public static List<EventListener> getListeners() {
        return clusterEngineRef.get().getListeners();
    }

    public static Node select(String key) {
        return clusterEngineRef.get().select(key);
    }

    public static Node select(String key, Context context) {
        return clusterEngineRef.get().select(key, context);
    }

    public static Cluster getCluster(Object clusterKey) {
        return clusterEngineRef.get().getCluster(clusterKey);
    }

    public static Router getRouter() {
        return clusterEngineRef.get().getRouter();
    }

    public static LoadBalancer getLoadBalancer() {
        return clusterEngineRef.get().getLoadBalancer();
    }

    public static RegistryService getRegistryService() {
        return clusterEngineRef.get().getRegistryService();
    }
}
