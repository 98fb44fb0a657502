/* Stand-in for the RPC core's cluster of a reference: it opens the client span, routes each request over the
 * addresses it holds, picks one provider at random (its protocol goes on the request), and runs the consumer
 * filter chain whose last link sends the request on the client transport of that provider, within the timeout
 * the dynamic config gives. */
package com.alipay.sofa.rpc.client;

import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.response.SofaResponse;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManager;
import com.alipay.sofa.rpc.dynamic.DynamicConfigManagerFactory;
import com.alipay.sofa.rpc.ext.ExtensionLoader;
import com.alipay.sofa.rpc.filter.FilterChain;
import com.alipay.sofa.rpc.filter.FilterInvoker;
import com.alipay.sofa.rpc.module.SofaTracerModule;
import com.alipay.sofa.rpc.tracer.Tracers;
import com.alipay.sofa.rpc.transport.ClientTransport;
import com.alipay.sofa.rpc.transport.ClientTransportConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

public class Cluster {

    private final ConsumerBootstrap<?>               consumerBootstrap;

    private final ConsumerConfig<?>                  consumerConfig;

    private final AddressHolder                      addressHolder = new AddressHolder();

    private final Map<ProviderInfo, ClientTransport> transports    = new ConcurrentHashMap<ProviderInfo, ClientTransport>();

    private RouterChain                              routerChain;

    private FilterChain                              filterChain;

    public Cluster(ConsumerBootstrap<?> consumerBootstrap) {
        this.consumerBootstrap = consumerBootstrap;
        this.consumerConfig = consumerBootstrap.getConsumerConfig();
    }

    public synchronized void init() {
        if (routerChain == null) {
            routerChain = new RouterChain(consumerBootstrap);
            filterChain = FilterChain.buildConsumerChain(consumerConfig, new FilterInvoker(consumerConfig) {
                @Override
                public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
                    return send(request);
                }
            });
        }
    }

    public AddressHolder getAddressHolder() {
        return addressHolder;
    }

    public RouterChain getRouterChain() {
        return routerChain;
    }

    public FilterChain getFilterChain() {
        return filterChain;
    }

    private List<ProviderInfo> directProviders() {
        String directUrl = consumerConfig.getDirectUrl();
        if (directUrl == null || directUrl.trim().isEmpty()) {
            return null;
        }
        List<ProviderInfo> list = new ArrayList<ProviderInfo>();
        for (String url : directUrl.split("[;,]")) {
            if (!url.trim().isEmpty()) {
                list.add(ProviderHelper.toProviderInfo(url.trim()));
            }
        }
        return list;
    }

    /** the providers the routers leave for this request */
    public List<ProviderInfo> route(SofaRequest request) {
        return routerChain.route(request, directProviders());
    }

    public SofaResponse invoke(SofaRequest request) throws SofaRpcException {
        init();
        RpcInternalContext context = RpcInternalContext.getContext();
        context.setProviderSide(false);
        // the client span opens before routing: the routers read and dye the call's baggage
        boolean traced = SofaTracerModule.isEnable();
        if (traced) {
            Tracers.startRpc(request, consumerConfig.getAppName());
        }
        SofaResponse response = null;
        Throwable error = null;
        try {
            List<ProviderInfo> providers = route(request);
            if (providers == null || providers.isEmpty()) {
                throw new SofaRpcException("No provider available for service "
                                           + request.getTargetServiceUniqueName() + ", router record "
                                           + context.getAttachment(Router.ROUTER_RECORD));
            }
            // This stub draws uniformly over the routed providers and ignores their weights,
            // unlike the default random load balancer of SOFARPC, which draws each provider in
            // proportion to its weight.
            ProviderInfo provider = providers.get(ThreadLocalRandom.current().nextInt(providers.size()));
            context.setProviderInfo(provider);
            request.addRequestProp("protocol", provider.getProtocolType());
            response = filterChain.invoke(request);
            return response;
        } catch (RuntimeException e) {
            error = e;
            throw e;
        } finally {
            if (traced) {
                Tracers.endRpc(response, error);
            }
        }
    }

    /** the call's timeout: from the dynamic config manager that "dynamicAlias" names (method, then service), else
     * the reference's own */
    private int timeout(SofaRequest request) {
        String alias = consumerConfig.getParameter("dynamicAlias");
        if (alias != null && !alias.isEmpty()) {
            DynamicConfigManager manager = DynamicConfigManagerFactory.getDynamicManager(consumerConfig.getAppName(),
                alias);
            String service = consumerConfig.getInterfaceId();
            String value = manager.getConsumerMethodProperty(service, request.getMethodName(), "timeout");
            if (value == null || value.trim().isEmpty()) {
                value = manager.getConsumerServiceProperty(service, "timeout");
            }
            if (value != null && !value.trim().isEmpty()) {
                return Integer.parseInt(value.trim());
            }
        }
        return consumerConfig.getTimeout() > 0 ? consumerConfig.getTimeout() : 3000;
    }

    private SofaResponse send(SofaRequest request) {
        ProviderInfo provider = RpcInternalContext.getContext().getProviderInfo();
        ClientTransport transport = transports.get(provider);
        if (transport == null) {
            ClientTransportConfig config = new ClientTransportConfig().setConsumerConfig(consumerConfig)
                .setProviderInfo(provider);
            transport = ExtensionLoader.getExtensionLoader(ClientTransport.class).getExtension(
                provider.getProtocolType(), new Class[] { ClientTransportConfig.class }, new Object[] { config });
            transports.put(provider, transport);
        }
        Tracers.beforeSend(request);
        int timeout = timeout(request);
        if ("oneway".equals(request.getInvokeType())) {
            transport.oneWaySend(request, timeout);
            return new SofaResponse();
        }
        return transport.syncSend(request, timeout);
    }

    public void destroy() {
        for (ClientTransport transport : transports.values()) {
            transport.disconnect();
        }
        transports.clear();
    }
}
