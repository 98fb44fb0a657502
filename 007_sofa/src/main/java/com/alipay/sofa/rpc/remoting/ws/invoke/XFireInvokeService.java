package com.alipay.sofa.rpc.remoting.ws.invoke;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

/**
 * RPC Invoke
 *
 */
public interface XFireInvokeService {

    /**
     * XFire Invoke SYNC
     */
    String XFIRE_INVOKE_SYNC     = "XFIRE_SYNC";

    /**
     * XFire Invoke Protocol
     */
    String XFIRE_INVOKE_PROTOCOL = "WS";

    /**
     * Invoke the request
     */
    Object invoke(RequestBase request, ServiceMetadata metadata,
                  String targetURL) throws SofaRpcException;

    /**
     * Key of this invoke service
     */
    String getKey();

}
