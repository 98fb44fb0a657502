/* Stand-in for the RPC core's default consumer proxy: every call goes out remotely through the protocol template. */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

import java.lang.reflect.Method;

public class SofaServiceProxy implements ServiceProxy {

    protected final ServiceMetadata            serviceMetadata;

    private final RPCProtocolTemplateService rpcProtocolTemplateService;

    public SofaServiceProxy(ServiceMetadata serviceMetadata,
                            RPCProtocolTemplateService rpcProtocolTemplateService) {
        this.serviceMetadata = serviceMetadata;
        this.rpcProtocolTemplateService = rpcProtocolTemplateService;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        return doInvoke(proxy, method, args == null ? new Object[0] : args);
    }

    public Object doInvoke(Object proxy, Method method, Object[] args) throws Throwable {
        return doRemotingInvoke(method, args);
    }

    public Object doRemotingInvoke(Method method, Object[] args) throws Throwable {
        return rpcProtocolTemplateService.call(serviceMetadata, method, args);
    }
}
