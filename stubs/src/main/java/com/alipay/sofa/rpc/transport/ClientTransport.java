/* Stand-in for the RPC core's client transport: sends requests to one provider. Implementations are loaded by
 * protocol name through the extension loader. */
package com.alipay.sofa.rpc.transport;

import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.ext.Extensible;
import com.alipay.sofa.rpc.message.ResponseFuture;

@Extensible(singleton = false)
public abstract class ClientTransport {

    protected final ClientTransportConfig transportConfig;

    protected ClientTransport(ClientTransportConfig transportConfig) {
        this.transportConfig = transportConfig;
    }

    public ClientTransportConfig getConfig() {
        return transportConfig;
    }

    public abstract SofaResponse syncSend(SofaRequest request, int timeoutMillis) throws SofaRpcException;

    public abstract ResponseFuture asyncSend(SofaRequest request, int timeoutMillis) throws SofaRpcException;

    public abstract void oneWaySend(SofaRequest request, int timeoutMillis) throws SofaRpcException;

    public abstract void disconnect();
}
