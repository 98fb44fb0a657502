/*
 * Stands in for AddressPhaseModule and wires address lookup for zone routing. It puts the route
 * and select handlers into the multibound AddressHandler set and binds the phase chain that runs
 * them. It also registers two named AddressHandlers that RPCAlternateHandler fetches by name at
 * run time, so one of the VIP or zproxy paths is taken per call.
 */
package com.alipay.ldc.module;

import com.alipay.ldc.routehandler.AlternateHandler;
import com.alipay.ldc.routehandler.RPCAlternateHandler;
import com.alipay.ldc.routehandler.RPCVipAlternateHandler;
import com.alipay.ldc.routehandler.ZoneConfigServerRouteHandler;
import com.alipay.ldc.routehandler.ZproxyAlternateHandler;
import com.alipay.sofa.rpc.addressing.handler.DefaultAddressPhaseChain;
import com.alipay.sofa.rpc.addressing.handler.route.TestURLRouteHandler;
import com.alipay.sofa.rpc.addressing.handler.select.RandomSelectHandler;
import com.alipay.sofa.rpc.addressing.module.AddressPhaseModule;
import com.alipay.sofa.rpc.addressing.spi.handler.AddressHandler;
import com.alipay.sofa.rpc.addressing.spi.handler.IPhaseChain;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.core.module.RpcReplaceModule;
import com.google.inject.AbstractModule;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

public class ReplaceAddressPhaseModule extends RpcModule implements RpcReplaceModule {
    @Override
    public Class<? extends AbstractModule> replacedTarget() {
        // Names the module whose bindings this one replaces, through the RpcReplaceModule
        // contract.
        return AddressPhaseModule.class;
    }

    @Override
    protected void configure() {

        // 地址获取时各个handler的配置
        Multibinder<AddressHandler> bindingAdapter = Multibinder.newSetBinder(binder(),
            AddressHandler.class);
        bindingAdapter.addBinding().to(TestURLRouteHandler.class);
        bindingAdapter.addBinding().to(ZoneConfigServerRouteHandler.class);

        //增加zone规则的替代handler
        bindingAdapter.addBinding().to(RPCAlternateHandler.class);
        bindingAdapter.addBinding().to(RandomSelectHandler.class);
        this.binder().bind(IPhaseChain.class).to(DefaultAddressPhaseChain.class);

        //增加zone规则的vip替代handler
        this.binder()
            .bind(AddressHandler.class)
            .annotatedWith(Names.named(AlternateHandler.VIP_ALTERNATEHANDLER))
            .to(RPCVipAlternateHandler.class);

        //增加zone规则的zproxy替代handler
        this.binder()
            .bind(AddressHandler.class)
            .annotatedWith(Names.named(AlternateHandler.ZPROXY_ALTERNATEHANDLER))
            .to(ZproxyAlternateHandler.class);
    }
}
