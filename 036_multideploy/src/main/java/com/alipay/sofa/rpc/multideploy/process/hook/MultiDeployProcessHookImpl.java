/*
 * Forwards provider and consumer registration and removal to the injected RemotingBindingService,
 * taking the fields it needs from the metadata. Each method first casts the metadata to
 * SofaServiceMetadata, so any other ServiceMetadata type fails with ClassCastException before the
 * service is called. As a Guice singleton, one instance and its one binding service handle every
 * call.
 */
package com.alipay.sofa.rpc.multideploy.process.hook;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.binding.RemotingBinding;
import com.alipay.sofa.rpc.multideploy.binding.service.RemotingBindingService;
import com.alipay.sofa.rpc.process.MultiDeployProcessHook;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.inject.Inject;
import com.google.inject.Singleton;

/**
 * 多部署类型服务注册与接口调用
 */
@Singleton
public class MultiDeployProcessHookImpl implements MultiDeployProcessHook {

    /**
     * Filled in by Guice field injection; it stays null until injection has run.
     */
    @Inject
    private RemotingBindingService remotingBindingService;

    @Override
    public void registerProvider(ServiceMetadata serviceMetadata) {
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
        // Passes the app name, unique name, interface class, version and target object.
        remotingBindingService.registerProvider(sofaServiceMetadata.getAppName(),
            sofaServiceMetadata.getUniqueName(), sofaServiceMetadata.getIfClazz(),
            sofaServiceMetadata.getVersion(), sofaServiceMetadata.getTarget());
    }

    @Override
    public void registerConsumer(ServiceMetadata serviceMetadata, Object binding) {
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
        // The binding must be a RemotingBinding, or the cast throws.
        RemotingBinding remotingBinding = (RemotingBinding) binding;
        // The metadata itself is passed along with the binding.
        remotingBindingService.registerConsumer(sofaServiceMetadata.getAppName(),
            sofaServiceMetadata.getUniqueName(), sofaServiceMetadata.getVersion(),
            remotingBinding, sofaServiceMetadata);
    }

    @Override
    public void unRegisterProvider(ServiceMetadata serviceMetadata) {
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
        // Unlike registration, no interface class is passed, but the target is.
        remotingBindingService.unregisterProvider(sofaServiceMetadata.getAppName(),
            sofaServiceMetadata.getUniqueName(), sofaServiceMetadata.getVersion(),
            sofaServiceMetadata.getTarget());
    }

    @Override
    public void unRegisterConsumer(ServiceMetadata serviceMetadata) {
        SofaServiceMetadata sofaServiceMetadata = (SofaServiceMetadata) serviceMetadata;
        // The original uncast metadata goes in as the last argument.
        remotingBindingService.unregisterConsumer(sofaServiceMetadata.getAppName(),
            sofaServiceMetadata.getUniqueName(), sofaServiceMetadata.getVersion(), serviceMetadata);
    }
}
