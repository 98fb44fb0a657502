package com.alipay.sofa.rpc.integration.binding.spi;

import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

/**
 * Extension point of a binding adapter: builds the service metadata of a contract and fills it
 * from the binding, for a reference (in binding) or a service.
 */
public interface BindingAdapterHook<B, M> {

    M createMetadata(Contract contract, SofaRuntimeContext runtimeContext);

    void postProcess(M metadata, B binding, SofaRuntimeContext sofaRuntimeContext,
                     boolean isInBinding);
}
