/* Stand-in for the RPC core's TR server processor of SofaRequests: the bound RpcProcessorHook serves each request;
 * the plain call goes to the SOFA HSF request processor, on the TR server's worker pool. */
package com.alipay.sofa.rpc.remoting.tr.server;

import com.alipay.remoting.AsyncContext;
import com.alipay.remoting.BizContext;
import com.alipay.remoting.rpc.protocol.AsyncUserProcessor;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.DataStoreService;
import com.alipay.sofa.rpc.core.invoke.RpcInvokeContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.remoting.tr.process.SofaHSFRequestProcessor;
import com.alipay.sofa.service.hsf.service.SofaHSFRequest;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Executor;

@Singleton
public class BoltProcessor extends AsyncUserProcessor<SofaRequest> implements RpcProcessor {

    @Inject
    private SofaHSFRequestProcessor sofaHSFRequestProcessor;

    @Inject
    private DataStoreService        dataStoreService;

    private RpcProcessorHook        rpcProcessorHook;

    @Inject
    public void setRpcProcessorHook(RpcProcessorHook rpcProcessorHook) {
        this.rpcProcessorHook = rpcProcessorHook;
        rpcProcessorHook.setRpcProcessor(this);
    }

    @Override
    public void handleRequest(BizContext bizCtx, AsyncContext asyncCtx, SofaRequest request) {
        try {
            rpcProcessorHook.handleRequest(bizCtx, asyncCtx, request);
        } finally {
            RpcInvokeContext.removeContext();
        }
    }

    @Override
    public Object handleRequest0(SofaRequest request, String remoteHost) {
        return sofaHSFRequestProcessor.handleRequest0(SofaHSFRequest.create(request), remoteHost,
            InvokeContextUtil.getInvokeContext()).convertSofaResponse();
    }

    @Override
    public void cutCause(String appName, Throwable bizException) {
        sofaHSFRequestProcessor.cutCause(appName, bizException);
    }

    @Override
    public Executor getExecutor() {
        return (Executor) dataStoreService.get(NIOProviderServer.COMPONENT_NAME, "_threadpool");
    }

    @Override
    public String interest() {
        return SofaRequest.class.getName();
    }
}
