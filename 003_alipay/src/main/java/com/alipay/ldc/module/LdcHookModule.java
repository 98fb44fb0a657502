/*
 * Guice module that binds the zone-aware registry hook and process-invoke hook as the single
 * implementations of their interfaces. It also adds a zone batch hook to the multibound set of
 * process hook services.
 */
package com.alipay.ldc.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.hookservice.LdcRegistryServiceHook;
import com.alipay.sofa.rpc.hookservice.ZoneBatchProcessHookService;
import com.alipay.sofa.rpc.hookservice.ZonerouteProcessInvokeHook;
import com.alipay.sofa.rpc.process.ProcessHookService;
import com.alipay.sofa.rpc.process.ProcessInvokeHook;
import com.alipay.sofa.rpc.registry.RegistryServiceHook;
import com.google.inject.multibindings.Multibinder;

/**
 * IOC配置
 */
public class LdcHookModule extends RpcModule {

    @Override
    protected void configure() {
        //注册Zone的服务处理
        binder().bind(RegistryServiceHook.class).to(LdcRegistryServiceHook.class);

        //增加zone的调用处理
        binder().bind(ProcessInvokeHook.class).to(ZonerouteProcessInvokeHook.class);

        //增加zone的batch
        Multibinder<ProcessHookService> processHookServiceBinder = Multibinder.newSetBinder(
                binder(), ProcessHookService.class);

        // Added through the Multibinder, so this hook joins any other ProcessHookService bindings
        // in the set rather than replacing them.
        processHookServiceBinder.addBinding().to(ZoneBatchProcessHookService.class);

    }

}
