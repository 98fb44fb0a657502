/* Stand-in for the RPC core's TR server hook: it serves each SofaRequest that the TR server's processor receives,
 * and answers through the AsyncContext, with the processor that runs the plain call. */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;

public interface RpcProcessorHook {

    void setRpcProcessor(RpcProcessor rpcProcessor);

    void handleRequest(BizContext bizContext, AsyncContext asyncContext, SofaRequest request);
}
