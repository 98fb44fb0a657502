/*
 * Static entry point that forwards every call to one shared ClusterEngine. A default engine is
 * created when the class loads; it is built with no module list, so it loads its modules through
 * ServiceLoader. setClusterEngine may replace it once. Each method reads the current engine at
 * call time, so settings applied before a replacement stay on the default engine and do not carry
 * over.
 */
package com.alipay.sofa.rest.registry.core;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.common.event.EventListener;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.loadbalance.LoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.strategy.Strategy;
import com.alipay.sofa.rest.registry.router.Router;
import com.alipay.sofa.rest.registry.rule.Rule;
import com.google.common.base.Preconditions;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * <pre>
 * 集群服务门面
 * </pre>
 * 
 */
public class ClusterService implements ClusterConstant {

    /**
     * Created during class initialization, so ServiceLoader discovery and injector creation run
     * the first time this class is used.
     */
    private static ClusterEngine                      DEFAULT           = new ClusterEngine();

    private static AtomicReference<ClusterEngine> clusterEngineRef = new AtomicReference<ClusterEngine>(
                                                                                                          DEFAULT);
    /**
     * 初始化 ClusterService
     * 
     * @param clusterEngine
     */
    public static void setClusterEngine(final ClusterEngine clusterEngine) {

        // Compare-and-set against the default succeeds only while the default is still in place; a
        // second replacement throws IllegalStateException.
        Preconditions.checkState(clusterEngineRef.compareAndSet(DEFAULT, clusterEngine),
            "Only can init once!");

    }

    /**
     * 设置路由规则
     * 
     * @param routeRules
     */
    public static void setRouteRules(final Rule... routeRules) {
        clusterEngineRef.get().setRouteRules(routeRules);
    }

    /**
     * 设置负载均衡策略
     * 
     * @param loadBalanceStrategy
     */
    public static void setLoadBalanceStrategy(final Strategy loadBalanceStrategy) {
        clusterEngineRef.get().setLoadBalanceStrategy(loadBalanceStrategy);
    }

    /**
     * 添加监听器<br>
     * <br>
     * 系统默认使用guice进行绑定监听器,在添加监听器时,使用此方式,将静默绑定(不进行接口)系统预设置监听器.
     * 
     * @param listeners
     */
    public static void addListeners(final EventListener... listeners) {
        clusterEngineRef.get().addListeners(listeners);
    }

    /**
     * 获取监听器
     * 
     * @return
     */
    public static List<EventListener> getListeners() {
        return clusterEngineRef.get().getListeners();
    }

    /**
     * 选择节点
     * 
     * @param key 集群主键
     * @return
     */
    public static Node select(final String key) {
        // Each call gets a fresh selection context from the engine.
        return clusterEngineRef.get().select(key);
    }

    /**
     * 选择节点
     * 
     * @param key 集群主键
     * @param context 集群上下文,如果需要携带消息,通过{@link Context#put(String, Object)}将动态参数传递到集群中
     * @return 失败,返回null
     */
    public static Node select(final String key, final Context context) {
        // A null key throws IllegalArgumentException before any lookup.
        return clusterEngineRef.get().select(key, context);
    }

    /**
     * 获取集群信息
     * 
     * @param clusterKey
     * @return
     */
    public static Cluster getCluster(final Object clusterKey) {
        // Goes straight to the engine's ClusterProvider, without routing or load balancing.
        return clusterEngineRef.get().getCluster(clusterKey);
    }

    /**
     * 获取路由器
     * 
     * @return
     */
    public static Router getRouter() {
        return clusterEngineRef.get().getRouter();
    }

    /**
     * 获取负载均衡
     * 
     * @return
     */
    public static LoadBalancer getLoadBalancer() {
        return clusterEngineRef.get().getLoadBalancer();
    }

    /**
     * Returns null when the current engine's injector has no RegistryService binding.
     */
    public static RegistryService getRegistryService() {
        return clusterEngineRef.get().getRegistryService();
    }

}
