/* Stand-in for the RPC core's extension point around one client call: the request, the address context the
 * address handlers work on, and what follows address picking and the call. */
package com.alipay.sofa.rpc.process;

import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.SofaRequest;

import java.lang.reflect.Method;

public interface ProcessInvokeHook {

    SofaRequest createSofaRequest(ServiceMetadata metadata, Method method, Object[] args);

    SofaAddressContext createAddressContext(ServiceMetadata metadata, Method method,
                                            String methodName, GenericContext genericContext,
                                            Object[] args);

    void postPorcessAddress(SofaRequest request, SofaAddressContext context,
                            ServiceMetadata metadata);

    void postPorcessInvoke();
}
