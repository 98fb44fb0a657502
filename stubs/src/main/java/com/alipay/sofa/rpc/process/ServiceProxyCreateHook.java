/* Stand-in for the RPC core's extension point that creates the handler of a consumer's proxy. */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface ServiceProxyCreateHook {

    ServiceProxy createServiceProxy(ServiceMetadata serviceMetadata,
                                    RPCProtocolTemplateService rpcProtocolTemplateService);
}
