/*
 * Builds consumer bootstraps over hand-made provider groups and checks which providers the
 * cluster's router chain returns. The request group comes from tracer baggage. The registry router
 * falls back to the _DEFAULT group, or to all groups merged, and a gateway registry narrows the
 * list to the gateway group. Tests leave tracer and RPC context behind, so both are cleared after
 * every test.
 */
package com.alipay.sofa.rpc.router;

import com.alipay.common.tracer.core.context.span.SofaTracerSpanContext;
import com.alipay.common.tracer.core.holder.SofaTraceContextHolder;
import com.alipay.common.tracer.core.span.SofaTracerSpan;
import com.alipay.sofa.rpc.bootstrap.ConsumerBootstrap;
import com.alipay.sofa.rpc.client.ProviderGroup;
import com.alipay.sofa.rpc.client.ProviderHelper;
import com.alipay.sofa.rpc.client.ProviderInfo;
import com.alipay.sofa.rpc.config.ConsumerConfig;
import com.alipay.sofa.rpc.config.RegistryConfig;
import com.alipay.sofa.rpc.context.RpcInternalContext;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

/**
 * The registry, group and gateway routers, loaded by name through the RPC core's router chain, pick the
 * providers their rules name.
 */
public class RoutersTest {

    /**
     * The group=dev1 parameter makes this provider the only match for baggage group dev1; plain
     * carries no group.
     */
    private final ProviderInfo dev1  = ProviderHelper.toProviderInfo("bolt://10.0.0.1:12200?group=dev1");
    private final ProviderInfo plain = ProviderHelper.toProviderInfo("bolt://10.0.0.2:12200");

    @After
    public void clean() {
        // Otherwise the span pushed in one test would carry its group baggage into the next.
        SofaTraceContextHolder.getSofaTraceContext().clear();
        RpcInternalContext.removeContext();
    }

    /**
     * Providers are loaded before cluster init so the routers see them from the first route call.
     */
    private ConsumerBootstrap<Object> bootstrap(ConsumerConfig<Object> config, ProviderGroup... groups) {
        ConsumerBootstrap<Object> bootstrap = new ConsumerBootstrap<Object>(config);
        for (ProviderGroup group : groups) {
            bootstrap.getCluster().getAddressHolder().updateProviders(group);
        }
        bootstrap.getCluster().init();
        return bootstrap;
    }

    private static SofaRequest request() {
        SofaRequest request = new SofaRequest();
        request.setMethodName("echo");
        request.setMethodArgs(new Object[0]);
        return request;
    }

    @Test
    public void registryAndGroupRoutersPickTheRequestGroup() {
        ConsumerConfig<Object> config = new ConsumerConfig<Object>().setInterfaceId("com.foo.Echo").setAppName("rpc-app");
        ConsumerBootstrap<Object> bootstrap = bootstrap(config,
            new ProviderGroup("_DEFAULT", Arrays.asList(dev1, plain)));

        // no request group: the registry router's _DEFAULT group passes whole
        assertEquals(Arrays.asList(dev1, plain), bootstrap.getCluster().route(request()));
        // The router record is written as an attachment of the current RPC internal context during
        // routing.
        assertEquals("REGISTRY", RpcInternalContext.getContext().getAttachment("_router_record"));

        // the request carries group dev1 in the tracer baggage: only that group's provider
        SofaTracerSpan span = new SofaTracerSpan("biz", new SofaTracerSpanContext("t1", "0"));
        // Baggage is set before the span is pushed; the later change to dev9 edits the same span
        // already in the context.
        span.setBaggageItem("group", "dev1");
        SofaTraceContextHolder.getSofaTraceContext().push(span);
        assertEquals(Arrays.asList(dev1), bootstrap.getCluster().route(request()));

        // a group nobody serves falls back to all providers
        span.setBaggageItem("group", "dev9");
        // Since dev9 matches no provider, the group router hands back the full list rather than an
        // empty one.
        assertEquals(Arrays.asList(dev1, plain), bootstrap.getCluster().route(request()));
    }

    @Test
    public void registryRouterMergesGroupsWhenDefaultIsEmpty() {
        ConsumerConfig<Object> config = new ConsumerConfig<Object>().setInterfaceId("com.foo.Echo").setAppName("rpc-app");
        ConsumerBootstrap<Object> bootstrap = bootstrap(config, new ProviderGroup("zoneA", Arrays.asList(dev1)),
            new ProviderGroup("zoneB", Arrays.asList(plain)));
        // With no _DEFAULT group, the registry router merges zoneA and zoneB: 1 + 1 = 2 providers.
        List<ProviderInfo> routed = bootstrap.getCluster().route(request());
        assertEquals(2, routed.size());
    }

    @Test
    public void gatewayRouterTakesTheGatewayGroup() {
        ProviderInfo gateway = ProviderHelper.toProviderInfo("10.0.0.9:12200");
        // The gateway registry protocol switches routing to the gateway group, so the _DEFAULT
        // providers are skipped even though they are present.
        ConsumerConfig<Object> config = new ConsumerConfig<Object>().setInterfaceId("com.foo.Echo").setAppName("rpc-app")
            .setRegistry(new RegistryConfig().setProtocol("gateway"));
        ConsumerBootstrap<Object> bootstrap = bootstrap(config,
            new ProviderGroup("_DEFAULT", Arrays.asList(dev1, plain)),
            new ProviderGroup("gateway", Arrays.asList(gateway)));
        assertEquals(Arrays.asList(gateway), bootstrap.getCluster().route(request()));
    }
}
