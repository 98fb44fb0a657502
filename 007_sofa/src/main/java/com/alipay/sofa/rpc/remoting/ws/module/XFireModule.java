/*
 * Guice module that wires XFire web-service support. It registers the XFire protocol component
 * under "XFIRE" in the RPCProtocolService map binder, binds the servlet holder, HTTP transport,
 * init, invoke and provider-server interfaces to their implementations, and registers the
 * synchronous invoke component under "XFIRE_SYNC" in a second map binder.
 */
package com.alipay.sofa.rpc.remoting.ws.module;

import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.ws.impl.JettyHttpTransportComponent;
import com.alipay.sofa.rpc.remoting.ws.impl.XFireInitComponent;
import com.alipay.sofa.rpc.remoting.ws.impl.XFireJettyProviderServer;
import com.alipay.sofa.rpc.remoting.ws.impl.XFireServletHolderService;
import com.alipay.sofa.rpc.remoting.ws.invoke.XFireInvokeService;
import com.alipay.sofa.rpc.remoting.ws.invoke.XFireRPCProtocolComponent;
import com.alipay.sofa.rpc.remoting.ws.invoke.XFireSyncInvokeComponent;
import com.alipay.sofa.rpc.remoting.ws.service.HttpServletHolderService;
import com.alipay.sofa.rpc.remoting.ws.service.HttpTransportService;
import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.alipay.sofa.rpc.remoting.ws.service.XFireProviderServer;
import com.google.inject.multibindings.MapBinder;

/**
 * xfire的module文件
 * 
 */
public class XFireModule extends RpcModule {

    @Override
    protected void configure() {
        // ProtocolService,xfire相关service
        MapBinder<String, RPCProtocolService> bindingAdapter = MapBinder.newMapBinder(binder(), String.class,
            RPCProtocolService.class);
        // Other code looks protocol components up by this key in the injected map.
        bindingAdapter.addBinding("XFIRE").to(XFireRPCProtocolComponent.class);
        // provider
        binder().bind(HttpServletHolderService.class).to(XFireServletHolderService.class);
        binder().bind(HttpTransportService.class).to(JettyHttpTransportComponent.class);
        // xfire
        binder().bind(XFireInitService.class).to(XFireInitComponent.class);
        // Because the class is annotated @Singleton, this binding and the "XFIRE_SYNC" map entry
        // below resolve to one shared instance within an injector.
        binder().bind(XFireInvokeService.class).to(XFireSyncInvokeComponent.class);
        binder().bind(XFireProviderServer.class).to(XFireJettyProviderServer.class);
        // 绑定XFireInvokeService
        MapBinder<String, XFireInvokeService> invokeServiceBinder = MapBinder.newMapBinder(binder(), String.class,
            XFireInvokeService.class);
        invokeServiceBinder.addBinding("XFIRE_SYNC").to(XFireSyncInvokeComponent.class);
    }

}
