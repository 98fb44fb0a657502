package com.alipay.sofa.rpc.multideploy.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingService;
import com.alipay.sofa.rpc.multideploy.binding.service.impl.StandardRemotingBindingService;
import com.alipay.sofa.rpc.multideploy.process.hook.ComponentPublishServiceImpl;
import com.alipay.sofa.rpc.multideploy.process.hook.MultiDeployProcessHookImpl;
import com.alipay.sofa.rpc.multideploy.process.hook.ServiceProxyCreateHookImpl;
import com.alipay.sofa.rpc.process.MultiDeployProcessHook;
import com.alipay.sofa.rpc.process.ServiceProxyCreateHook;
import com.alipay.sofa.rpc.registry.ComponentPublishService;

/**
 * Extension points of multi-deploy: the in-JVM binding registry, the consumer proxies that can be
 * bound in the JVM, and whether an application publishes to the registries.
 */
public class MultiDeployModule extends RpcModule {

    @Override
    protected void configure() {
        binder().bind(RemotingBindingService.class).to(StandardRemotingBindingService.class);
        binder().bind(MultiDeployProcessHook.class).to(MultiDeployProcessHookImpl.class);
        binder().bind(ServiceProxyCreateHook.class).to(ServiceProxyCreateHookImpl.class);
        binder().bind(ComponentPublishService.class).to(ComponentPublishServiceImpl.class);
    }
}
