/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.spi.handler;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;

/** One step of address picking; args are the service name, method name, argument types and arguments. */
public interface AddressHandler {

    void preHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args);

    boolean isAvailable(ServiceMetadata metadata, SofaAddressContext context, Object... args);

    void doHandler(ServiceMetadata metadata, SofaAddressContext context, Object... args);

    int getOrder();

    String getPhase();

    String getName();
}
