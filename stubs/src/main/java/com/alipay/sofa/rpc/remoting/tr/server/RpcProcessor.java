/* Stand-in for the RPC core's TR server processor of SofaRequests: it runs the plain call of a published provider
 * and gives the response, and cuts a business exception's cause chain before it is answered. */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.sofa.rpc.core.request.SofaRequest;

public interface RpcProcessor {

    Object handleRequest0(SofaRequest request, String remoteHost);

    void cutCause(String appName, Throwable bizException);
}
