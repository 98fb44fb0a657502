/* Stand-in for the RPC core's protocol SPI: a transport protocol (TR, XFIRE) that publishes providers and makes calls to a target address. */
package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.api.GenericContext;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

public interface RPCProtocolService {

    String getType();

    void registerProvider(ServiceMetadata metadata) throws SofaRpcException;

    void unregisterProvider(ServiceMetadata metadata) throws SofaRpcException;

    int getPublishPort(String appName);

    Object invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                  SerializeType serializeType, GenericContext genericContext)
                                                                              throws SofaRpcException;

    boolean isNeedTarget(ServiceMetadata metadata, RequestBase request);

    boolean validTarget(String targetURL);
}
