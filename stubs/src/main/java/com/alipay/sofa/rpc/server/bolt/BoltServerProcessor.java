/* Stand-in for the RPC core's processor of SofaRequests: it finds the service's filter chain on its BoltServer,
 * runs it with the provider-side context inside a server span and answers with the SofaResponse. */
package com.alipay.sofa.rpc.server.bolt;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.context.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.config.ProviderConfig;
import com.alipay.sofa.rpc.filter.FilterChain;
import com.alipay.sofa.rpc.module.SofaTracerModule;
import com.alipay.sofa.rpc.tracer.Tracers;

public class BoltServerProcessor extends AsyncUserProcessor<SofaRequest> {

    private final BoltServer boltServer;

    public BoltServerProcessor(BoltServer boltServer) {
        this.boltServer = boltServer;
    }

    /**
     * The filter chain runs on whatever thread the remoting library calls this on, because the
     * class overrides no executor. The RPC core's processor hands calls to the server's business
     * pool or to a service's UserThreadPool.
     */
    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, SofaRequest request) {
        SofaResponse response = null;
        RpcInternalContext context = RpcInternalContext.getContext();
        boolean traced = SofaTracerModule.isEnable();
        try {
            context.setProviderSide(true);
            if (bizCtx.getConnection() != null) {
                context.setRemoteAddress(bizCtx.getConnection().getRemoteAddress());
                context.setLocalAddress(bizCtx.getConnection().getLocalAddress());
            }
            if (traced) {
                ProviderConfig<?> config = boltServer.findConfig(request.getTargetServiceUniqueName());
                Tracers.serverReceived(request, bizCtx.getRemoteHost(), config == null ? null : config.getAppName());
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
            if (traced) {
                Tracers.serverSend(response);
            }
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
