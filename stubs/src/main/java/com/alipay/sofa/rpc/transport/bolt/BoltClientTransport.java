/* Stand-in for the RPC core's "bolt" client transport: a SofaRequest over the remoting client to one provider. */
package com.alipay.sofa.rpc.transport.bolt;

import com.alipay.remoting.InvokeCallback;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.Url;
import com.alipay.remoting.exception.RemotingException;
import com.alipay.remoting.rpc.RpcClient;
import com.alipay.remoting.rpc.exception.InvokeTimeoutException;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.exception.SofaTimeOutException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extension;
import com.alipay.sofa.rpc.message.ResponseFuture;
import com.alipay.sofa.rpc.transport.ClientTransport;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

@Extension("bolt")
public class BoltClientTransport extends ClientTransport {

    private static final RpcClient RPC_CLIENT = new RpcClient();

    static {
        RPC_CLIENT.init();
    }

    protected final Url            url;

    protected BoltClientTransport(ClientTransportConfig transportConfig) {
        super(transportConfig);
        ProviderInfo provider = transportConfig.getProviderInfo();
        this.url = new Url(provider.getHost(), provider.getPort());
    }

    private static SofaResponse toResponse(Object result) {
        if (result instanceof SofaResponse) {
            return (SofaResponse) result;
        }
        SofaResponse response = new SofaResponse();
        response.setAppResponse(result);
        return response;
    }

    protected SofaResponse doInvokeSync(SofaRequest request, InvokeContext invokeContext, int timeoutMillis)
                                                                                                           throws RemotingException,
                                                                                                           InterruptedException {
        return toResponse(RPC_CLIENT.invokeSync(url, request, invokeContext, timeoutMillis));
    }

    protected ResponseFuture doInvokeAsync(SofaRequest request, RpcInternalContext rpcContext,
                                           InvokeContext invokeContext, int timeoutMillis)
                                                                                          throws RemotingException,
                                                                                          InterruptedException {
        final BoltResponseFuture future = new BoltResponseFuture();
        RPC_CLIENT.invokeWithCallback(url, request, invokeContext, new InvokeCallback() {
            @Override
            public void onResponse(Object result) {
                future.complete(toResponse(result));
            }

            @Override
            public void onException(Throwable e) {
                future.completeExceptionally(e);
            }

            @Override
            public Executor getExecutor() {
                return null;
            }
        }, timeoutMillis);
        return future;
    }

    @Override
    public SofaResponse syncSend(SofaRequest request, int timeoutMillis) throws SofaRpcException {
        try {
            return doInvokeSync(request, new InvokeContext(), timeoutMillis);
        } catch (InvokeTimeoutException e) {
            throw new SofaTimeOutException(e.getMessage(), e);
        } catch (Exception e) {
            throw new SofaRpcException(e.getMessage(), e);
        }
    }

    @Override
    public ResponseFuture asyncSend(SofaRequest request, int timeoutMillis) throws SofaRpcException {
        try {
            return doInvokeAsync(request, RpcInternalContext.getContext(), new InvokeContext(), timeoutMillis);
        } catch (Exception e) {
            throw new SofaRpcException(e.getMessage(), e);
        }
    }

    @Override
    public void oneWaySend(SofaRequest request, int timeoutMillis) throws SofaRpcException {
        try {
            RPC_CLIENT.oneway(url, request, new InvokeContext());
        } catch (Exception e) {
            throw new SofaRpcException(e.getMessage(), e);
        }
    }

    @Override
    public void disconnect() {
        RPC_CLIENT.closeConnection(url);
    }

    /** the future of a call made with doInvokeAsync */
    static class BoltResponseFuture extends CompletableFuture<SofaResponse> implements ResponseFuture<SofaResponse> {

        @Override
        public SofaResponse get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
                                                            TimeoutException {
            return super.get(timeout, unit);
        }
    }
}
