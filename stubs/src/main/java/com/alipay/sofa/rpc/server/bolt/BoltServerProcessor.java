/* Stand-in for the RPC core's processor of SofaRequests: it finds the service's filter chain on its BoltServer,
 * runs it with the provider-side context and answers with the SofaResponse. */
package com.alipay.sofa.rpc.server.bolt;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.context.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.filter.FilterChain;

public class BoltServerProcessor extends AsyncUserProcessor<SofaRequest> {

    private final BoltServer boltServer;

    public BoltServerProcessor(BoltServer boltServer) {
        this.boltServer = boltServer;
    }

    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, SofaRequest request) {
        SofaResponse response;
        RpcInternalContext context = RpcInternalContext.getContext();
        try {
            context.setProviderSide(true);
            if (bizCtx.getConnection() != null) {
                context.setRemoteAddress(bizCtx.getConnection().getRemoteAddress());
                context.setLocalAddress(bizCtx.getConnection().getLocalAddress());
            }
            FilterChain chain = boltServer.findInvoker(request.getTargetServiceUniqueName());
            if (chain == null) {
                response = new SofaResponse();
                response.setErrorMsg("Cannot find invoker of service: " + request.getTargetServiceUniqueName());
            } else {
                try {
                    response = chain.invoke(request);
                } catch (Throwable e) {
                    response = new SofaResponse();
                    response.setErrorMsg(e.getClass().getName() + ": " + e.getMessage());
                }
            }
        } finally {
            RpcInternalContext.removeContext();
            RpcInvokeContext.removeContext();
        }
        asyncCtx.sendResponse(response);
    }

    @Override
    public String interest() {
        return SofaRequest.class.getName();
    }
}
