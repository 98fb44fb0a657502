/*
 * Guice bindings that make the load balancer one shared BaseLoadBalancer and its strategy one
 * shared RandomStrategy, so the balancer's injected constructor receives the random strategy.
 */
package com.alipay.sofa.cluster.loadbalance.module;

import com.alipay.sofa.cluster.core.module.ClusterModule;
import com.alipay.sofa.cluster.loadbalance.BaseLoadBalancer;
import com.alipay.sofa.cluster.loadbalance.LoadBalancer;
import com.alipay.sofa.cluster.loadbalance.strategy.Strategy;
import com.alipay.sofa.cluster.loadbalance.strategy.implementation.RandomStrategy;
import com.google.inject.Singleton;

/**
 * the default loadBalance module
 *
 */
public class DefaultLoadBalanceModule extends ClusterModule {

    @Override
    protected void configure() {
        // Singleton scope gives every injection point the same balancer instance.
        bind(LoadBalancer.class).to(BaseLoadBalancer.class).in(Singleton.class);
        bind(Strategy.class).to(RandomStrategy.class).in(Singleton.class);
    }
}
