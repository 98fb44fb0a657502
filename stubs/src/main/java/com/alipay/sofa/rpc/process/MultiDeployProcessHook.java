/* Stand-in for the RPC core's extension point that tells the multi-deploy binding about providers and consumers. */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

public interface MultiDeployProcessHook {

    void registerProvider(ServiceMetadata serviceMetadata);

    void registerConsumer(ServiceMetadata serviceMetadata, Object binding);

    void unRegisterProvider(ServiceMetadata serviceMetadata);

    void unRegisterConsumer(ServiceMetadata serviceMetadata);
}
