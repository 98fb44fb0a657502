/* Stand-in for the RPC core's TR extension point for handing a served call on to another address: the request
 * to send and the answer to give back. */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.request.SofaRequest;

public interface ProxyRequestHook {

    Object convertRequest(SofaRequest sofaRequest, ServiceMetadata serviceMetadata);

    Object getAppResponse(Object responseObject);
}
