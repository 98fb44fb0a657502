/* Stand-in for the RPC core's asynchronous callback interface. */
package com.alipay.sofa.rpc.core.invoke;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.RequestBase;

public interface SofaResponseCallback {

    void onAppResponse(Object appResponse, String methodName, RequestBase request);

    void onAppException(Throwable throwable, String methodName, RequestBase request);

    void onSofaException(SofaRpcException sofaException, String methodName, RequestBase request);
}
