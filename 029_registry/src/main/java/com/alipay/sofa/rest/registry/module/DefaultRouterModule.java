/*
 * Binds the rule chain and the router as singletons for the routing stage that filters nodes
 * before load balancing.
 */
package com.alipay.sofa.rest.registry.module;

import com.alipay.sofa.rest.registry.core.module.ClusterModule;
import com.alipay.sofa.rest.registry.router.BaseRouter;
import com.alipay.sofa.rest.registry.router.Router;
import com.alipay.sofa.rest.registry.rule.DefaultRuleChain;
import com.alipay.sofa.rest.registry.rule.RuleChain;
import com.google.inject.Singleton;

public class DefaultRouterModule extends ClusterModule {

    @Override
    protected void configure() {
        bind(RuleChain.class).to(DefaultRuleChain.class).in(Singleton.class);
        bind(Router.class).to(BaseRouter.class).in(Singleton.class);
        // Binding BaseRouter itself as a singleton makes direct BaseRouter injections share the
        // instance that Router gets.
        bind(BaseRouter.class).in(Singleton.class);
    }
}
