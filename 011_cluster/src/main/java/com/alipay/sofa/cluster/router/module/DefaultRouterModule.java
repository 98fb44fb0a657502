/*
 * Guice module for the default routing stack. It binds DefaultRuleChain as RuleChain and
 * BaseRouter as Router, in singleton scope, so BaseRouter receives the chain through its optional
 * setter.
 */
package com.alipay.sofa.cluster.router.module;

import com.alipay.sofa.cluster.core.module.ClusterModule;
import com.alipay.sofa.cluster.router.BaseRouter;
import com.alipay.sofa.cluster.router.Router;
import com.alipay.sofa.cluster.router.rule.DefaultRuleChain;
import com.alipay.sofa.cluster.router.rule.RuleChain;
import com.google.inject.Singleton;

public class DefaultRouterModule extends ClusterModule {
    @Override
    protected void configure() {
        bind(RuleChain.class).to(DefaultRuleChain.class).in(Singleton.class);
        bind(Router.class).to(BaseRouter.class).in(Singleton.class);
        bind(BaseRouter.class).in(Singleton.class);
    }
}
