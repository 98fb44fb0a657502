/*
 * Wires the cluster parts through a Guice injector and runs node selection: the cluster for a key
 * comes from a ClusterProvider, its nodes pass through the Router, and the LoadBalancer picks one.
 * The setters and getters fetch Router, LoadBalancer and EventProcessService from the injector on
 * each call, so whether they share state depends on how the modules scope those bindings. The
 * injector and provider are fixed during construction.
 */
package com.alipay.sofa.cluster.core;

import com.alipay.sofa.cluster.common.constants.ClusterConstant;
import com.alipay.sofa.cluster.common.event.EventListener;
import com.alipay.sofa.cluster.common.event.EventProcessService;
import com.alipay.sofa.cluster.core.module.ClusterModule;
import com.alipay.sofa.cluster.core.module.CoreModule;
import com.alipay.sofa.cluster.core.node.Node;
import com.alipay.sofa.cluster.core.spi.ClusterProvider;
import com.alipay.sofa.cluster.loadbalance.LoadBalancer;
import com.alipay.sofa.cluster.loadbalance.module.DefaultLoadBalanceModule;
import com.alipay.sofa.cluster.loadbalance.strategy.Strategy;
import com.alipay.sofa.cluster.registry.DefaultRegistry;
import com.alipay.sofa.cluster.registry.DefaultRegistryClusterProvider;
import com.alipay.sofa.cluster.registry.adapter.RegistryService;
import com.alipay.sofa.cluster.registry.module.AbstractRegistryModule;
import com.alipay.sofa.cluster.router.Router;
import com.alipay.sofa.cluster.router.module.DefaultRouterModule;
import com.alipay.sofa.cluster.router.rule.Rule;
import com.google.common.base.Preconditions;
import com.google.inject.ConfigurationException;
import com.google.inject.Guice;
import com.google.inject.Injector;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.ServiceLoader;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterEngine implements ClusterConstant {

    private static final Logger  logger = LoggerFactory.getLogger(ClusterEngine.class);

    private final Injector       injector;

    private ClusterProvider      clusterProvider;

    /**
     * Builds from a fixed module list: core events, default router, default load balancer, and a
     * registry module bound to the given RegistryService class.
     */
    public ClusterEngine(final Class<? extends RegistryService> registryServiceClass) {
        this(Arrays.asList((ClusterModule) new CoreModule(), (ClusterModule) new DefaultRouterModule(), 
                          (ClusterModule) new DefaultLoadBalanceModule(), new AbstractRegistryModule() {
                              @Override
                              protected Class<? extends RegistryService> getRegistryServiceClass() {
                                  return registryServiceClass;
                              }
                          }
            ));
    }

    /**
     * With no modules given, the private constructor falls back to the ClusterModule
     * implementations found by ServiceLoader.
     */
    public ClusterEngine() {
        this(Collections.<ClusterModule> emptyList());
    }

    private ClusterEngine(List<ClusterModule> moduleList) {
        Iterable<ClusterModule> modules = moduleList;
        if (moduleList.isEmpty()) {
            modules = ServiceLoader.load(ClusterModule.class, getClass().getClassLoader());
        }
        injector = Guice.createInjector(modules);
        // Any failure to get a ClusterProvider, including a missing binding, falls back to a
        // DefaultRegistryClusterProvider over a new DefaultRegistry.
        try {
            clusterProvider = injector.getInstance(ClusterProvider.class);
        }catch(Throwable e) {
            logger.warn("No ClusterProvider found!");
            clusterProvider = new DefaultRegistryClusterProvider(new DefaultRegistry());
        }
    }

    /**
     * Null or empty arguments are ignored, so the existing rules stay in place.
     */
    public void setRouteRules(Rule... routeRules) {
        if (routeRules != null && routeRules.length > 0) {
            injector.getInstance(Router.class).setRules(Arrays.asList(routeRules));
        }
    }

    public void setLoadBalanceStrategy(Strategy loadBalanceStrategy) {
        if (loadBalanceStrategy != null) {
            injector.getInstance(LoadBalancer.class).setStrategy(loadBalanceStrategy);
        }
    }

    /**
     * A null array returns at once; each listener goes to the EventProcessService obtained from
     * the injector.
     */
    public void addListeners(EventListener... listeners) {
        if (null == listeners) {
            return;
        }
        for (EventListener listener : listeners) {
            injector.getInstance(EventProcessService.class).register(listener);
        }
    }

    public Node select(String key) {
        Context context = new SelectionContext();
        return select(key, context);
    }

    /**
     * Returns null when the provider has no cluster for the key; otherwise it stores the key in
     * the caller's context, so routing and the strategy can read it, then routes the raw node list
     * and lets the load balancer choose one.
     */
    public Node select(String key, Context context) {
        Preconditions.checkArgument(key != null, "selection-key can not be null!");
        Cluster cluster = getCluster(key);
        if (null == cluster) {
            return null;
        }
        context.put(SELECTION_KEY, key);

        List<Node> routedNodes = getRouter().route(cluster.getNodes(), context);
        return getLoadBalancer().chooseNode(routedNodes, context);
    }

    public List<EventListener> getListeners() {
        return injector.getInstance(EventProcessService.class).getListeners();
    }

    public Cluster getCluster(Object clusterKey) {
        return clusterProvider.getCluster(clusterKey);
    }

    public Router getRouter() {
        return injector.getInstance(Router.class);
    }

    public LoadBalancer getLoadBalancer() {
        return injector.getInstance(LoadBalancer.class);
    }

    /**
     * A ConfigurationException, as when nothing binds RegistryService, yields null with a warning;
     * other exceptions are rethrown wrapped.
     */
    public RegistryService getRegistryService() {
        try {
            return injector.getInstance(RegistryService.class);
        } catch (ConfigurationException e) {
            logger.warn("No sofa rest cluster registryService provider!");
            return null;
        } catch (Exception exception) {
            throw new RuntimeException("Get registryService exception : ", exception);
        }
    }

}
