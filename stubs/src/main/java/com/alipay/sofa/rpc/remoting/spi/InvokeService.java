/* Stand-in for the RPC core's invoke SPI: one way of calling (sync, oneway, future, callback, reliable) a target address. */
package com.alipay.sofa.rpc.remoting.spi;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;
import com.alipay.sofa.rpc.core.response.SofaResponse;

public interface InvokeService {

    SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl, int timeout)
                                                                                                 throws SofaRpcException;

    SofaResponse invoke(RequestBase request, ServiceMetadata metadata, RpcUrl rpcUrl,
                        SerializeFactoryType serializeType, int timeout) throws SofaRpcException;

    String getKey();

    boolean isNeedTargetURL();
}
