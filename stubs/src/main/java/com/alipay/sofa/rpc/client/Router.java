/* Stand-in for the RPC core's router: narrows the provider list of a reference for one request. */
package com.alipay.sofa.rpc.client;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.ext.Extensible;

import java.util.List;

@Extensible(singleton = false)
public abstract class Router {

    /** attachment that records which routers ran, joined by '>' */
    public static final String ROUTER_RECORD = "_router_record";

    public void init(ConsumerBootstrap consumerBootstrap) {
    }

    public boolean needToLoad(ConsumerBootstrap consumerBootstrap) {
        return true;
    }

    public abstract List<ProviderInfo> route(SofaRequest request, List<ProviderInfo> providerInfos);

    protected void recordRouterWay(String routerName) {
        RpcInternalContext context = RpcInternalContext.getContext();
        String record = (String) context.getAttachment(ROUTER_RECORD);
        context.setAttachment(ROUTER_RECORD, record == null ? routerName : record + ">" + routerName);
    }
}
