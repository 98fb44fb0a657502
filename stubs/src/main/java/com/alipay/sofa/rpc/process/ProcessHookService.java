/* Stand-in for the RPC core's extension point around publishing a provider and creating a consumer. */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface ProcessHookService {

    void preProvide(ServiceMetadata metadata);

    void afterProvide(ServiceMetadata metadata);

    void preConsume(ServiceMetadata metadata);

    void afterConsume(ServiceMetadata metadata);
}
