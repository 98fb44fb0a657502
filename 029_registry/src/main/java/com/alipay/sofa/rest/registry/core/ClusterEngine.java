/*
 * Builds a Guice injector from a list of cluster modules and serves node selection from it. A key
 * is resolved to a cluster through the ClusterProvider chosen at construction. The cluster's nodes
 * pass through the Router, and the LoadBalancer picks one node from what remains, with one Context
 * carrying data between the steps. Route rules, balancing strategy and listeners are set on
 * objects taken from the injector, and the registry service is looked up on demand.
 */
package com.alipay.sofa.rest.registry.core;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.common.constants.ClusterConstant;
import com.alipay.sofa.rest.registry.common.event.EventListener;
import com.alipay.sofa.rest.registry.common.event.EventProcessService;
import com.alipay.sofa.rest.registry.core.module.ClusterModule;
import com.alipay.sofa.rest.registry.core.module.CoreModule;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.registry.core.spi.ClusterProvider;
import com.alipay.sofa.rest.registry.entry.DefaultRegistry;
import com.alipay.sofa.rest.registry.entry.DefaultRegistryClusterProvider;
import com.alipay.sofa.rest.registry.loadbalance.LoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.module.DefaultLoadBalanceModule;
import com.alipay.sofa.rest.registry.loadbalance.strategy.Strategy;
import com.alipay.sofa.rest.registry.module.AbstractRegistryModule;
import com.alipay.sofa.rest.registry.module.DefaultRouterModule;
import com.alipay.sofa.rest.registry.router.Router;
import com.alipay.sofa.rest.registry.rule.Rule;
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

/**
 * <pre>
 * 集群引擎
 * </pre>
 * 
 */
public class ClusterEngine implements ClusterConstant {

    private static final Logger  logger = LoggerFactory.getLogger(ClusterEngine.class);

    private final Injector       injector;

    private ClusterProvider clusterProvider;

    public ClusterEngine(
                         final Class<? extends RegistryService> registryServiceClass) {

        // Fixed module set: the core event service, the default router, default load balancing,
        // and a registry module whose service class is the one given here.
        this(
            Arrays.asList(new ClusterModule[] { new CoreModule(), new DefaultRouterModule(),
                    new DefaultLoadBalanceModule(),  new AbstractRegistryModule() {
                        @Override
                        protected Class<? extends RegistryService> getRegistryServiceClass() {
                            return registryServiceClass;
                        }
                    } }));

    }

    public ClusterEngine() {
        // An empty list makes the main constructor discover modules with ServiceLoader instead.
        this(Collections.<ClusterModule> emptyList());
    }

    public ClusterEngine(final List<ClusterModule> moduleList) {

        Iterable<ClusterModule> modules = moduleList;

        if (moduleList.isEmpty()) {
            // ServiceLoader finds the ClusterModule implementations listed in META-INF/services on
            // this class's class loader; if none are found, the injector is built with no modules.
            modules = (Iterable<ClusterModule>) ServiceLoader.load(ClusterModule.class, getClass()
                .getClassLoader());
        }

        injector = Guice.createInjector(modules);
        // Any failure to get a ClusterProvider, including a missing binding, falls back to a
        // provider over a new DefaultRegistry; that choice is fixed for the engine's whole life.
        try {
           this.clusterProvider = injector.getInstance(ClusterProvider.class);
        } catch (Throwable e) {
            logger.warn("No ClusterProvider found!");
            this.clusterProvider = new DefaultRegistryClusterProvider(new DefaultRegistry());
        }
    }

    public void setRouteRules(final Rule... routeRules) {
        // Null or empty input is ignored, so this cannot be used to clear existing rules.
        if (routeRules == null || routeRules.length <= 0) {
            return;
        }

        injector.getInstance(Router.class).setRules(Arrays.asList(routeRules));
    }

    public void setLoadBalanceStrategy(final Strategy loadBalanceStrategy) {
        if (loadBalanceStrategy == null) {
            return;
        }

        injector.getInstance(LoadBalancer.class).setStrategy(loadBalanceStrategy);
    }

    public void addListeners(EventListener... listeners) {
        // A null array is ignored, but a null element fails inside register.
        if (listeners == null) {
            return;
        }

        for (EventListener listener : listeners) {
            injector.getInstance(EventProcessService.class).register(listener);
        }
    }

    public Node select(final String key) {
        Context context = new SelectionContext();
        return select(key, context);
    }

    public Node select(final String key, final Context context) {

        // A null key throws IllegalArgumentException; a key with no cluster returns null before
        // the context is touched.
        Preconditions.checkArgument(key != null, "selection-key can not be null!");

        Cluster cluster = getCluster(key);

        if (cluster == null) {
            return null;
        }

        // The caller's context is changed here: the key is stored so that routing and load
        // balancing can read it.
        context.put(SELECTION_KEY, key);

        List<Node> routedNodes = getRouter().route(cluster.getNodes(), context);

        List<Node> naiveNodes = routedNodes;

        return getLoadBalancer().chooseNode(naiveNodes, context);
    }

    public List<EventListener> getListeners() {
        return injector.getInstance(EventProcessService.class).getListeners();
    }

    public Cluster getCluster(final Object clusterKey) {
        return clusterProvider.getCluster(clusterKey);
    }

    public Router getRouter() {
        return injector.getInstance(Router.class);
    }

    public LoadBalancer getLoadBalancer() {
        return injector.getInstance(LoadBalancer.class);
    }

    public RegistryService getRegistryService() {
        RegistryService registryService;
        try {
            // ConfigurationException, raised when nothing is bound, is caught first and yields
            // null; any other exception is wrapped and rethrown.
            registryService = injector.getInstance(RegistryService.class);
        } catch (ConfigurationException e) {
            logger.warn("No sofa rest cluster registryService provider!");
            registryService = null;
        } catch (Exception e){
            throw new RuntimeException("Get registryService exception : ", e);
        }
        return registryService;
    }
}
