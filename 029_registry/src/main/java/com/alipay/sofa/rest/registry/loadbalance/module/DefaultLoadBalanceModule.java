/*
 * Guice bindings that make the balancer and its strategy singletons, so every injection point
 * shares one BaseLoadBalancer backed by one RandomStrategy.
 */
package com.alipay.sofa.rest.registry.loadbalance.module;

import com.alipay.sofa.rest.registry.core.module.ClusterModule;
import com.alipay.sofa.rest.registry.loadbalance.BaseLoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.LoadBalancer;
import com.alipay.sofa.rest.registry.loadbalance.strategy.Strategy;
import com.alipay.sofa.rest.registry.loadbalance.strategy.implementation.RandomStrategy;
import com.google.inject.Singleton;

public class DefaultLoadBalanceModule extends ClusterModule {

    @Override
    protected void configure() {
        // As both are singletons, the back-reference the balancer's constructor gives the strategy
        // holds for the whole injector.
        bind(LoadBalancer.class).to(BaseLoadBalancer.class).in(Singleton.class);
        //RandomStrategy
        bind(Strategy.class).to(RandomStrategy.class).in(Singleton.class);
    }
}
