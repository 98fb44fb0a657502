/*
 * Supplies the proxy used for remote calls: an AlipaySofaServiceProxy built from the service
 * metadata and the protocol template service. The hook holds no state of its own.
 */
package com.alipay.sofa.rpc.multideploy.process.hook;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.multideploy.process.AlipaySofaServiceProxy;
import com.alipay.sofa.rpc.process.RPCProtocolTemplateService;
import com.alipay.sofa.rpc.process.ServiceProxy;
import com.alipay.sofa.rpc.process.ServiceProxyCreateHook;
import com.google.inject.Singleton;

/**
 * 创建多部署环境下使用的远程调用代理
 */
@Singleton
public class ServiceProxyCreateHookImpl implements ServiceProxyCreateHook {

    @Override
    public ServiceProxy createServiceProxy(ServiceMetadata serviceMetadata,
                                           RPCProtocolTemplateService rpcProtocolTemplateService) {
        // Builds a new proxy on each call; nothing is cached.
        return new AlipaySofaServiceProxy(serviceMetadata, rpcProtocolTemplateService);
    }
}
