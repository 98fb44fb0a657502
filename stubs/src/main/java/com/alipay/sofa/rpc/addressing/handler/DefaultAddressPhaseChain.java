/* Stand-in for the RPC core's address phase chain: the handlers that pick the addresses of a call. */
package com.alipay.sofa.rpc.addressing.handler;

import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.addressing.spi.handler.SofaAddressContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/** Runs every available handler in ascending order. */
public class DefaultAddressPhaseChain implements IPhaseChain {

    @Inject(optional = true)
    private Set<AddressHandler> handlers = Collections.emptySet();

    @Override
    public void process(ServiceMetadata metadata, SofaAddressContext context, Object... args) {
        List<AddressHandler> ordered = new ArrayList<AddressHandler>(handlers);
        ordered.sort(Comparator.comparingInt(AddressHandler::getOrder));
        for (AddressHandler handler : ordered) {
            handler.preHandler(metadata, context, args);
            if (handler.isAvailable(metadata, context, args)) {
                handler.doHandler(metadata, context, args);
            }
        }
    }
}
