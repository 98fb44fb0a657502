/*
 * Guice module that binds the tr hook interfaces to their tr implementations and adds the tr and
 * ws converters to the BindingConverter set that BindingConverterSet receives.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.guice;

import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.spring.binding.spi.BindingConverterHook;
import com.alipay.sofa.rpc.spring.binding.spi.BindingCovertMethodHook;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConvertMethodHook;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConverter;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConverterHook;
import com.alipay.sofa.rpc.spring.binding.ws.WsBindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;

public class BridgeGuiceModule extends AbstractDynamicBridgeGuiceModule {

    @Override
    protected void configure() {
        // The anonymous TypeLiteral subclass keeps the generic argument, so only the
        // TrBindingParam form of the hook is bound.
        binder().bind(new TypeLiteral<BindingConverterHook<TrBindingParam>>() {
        }).to(TrBindingConverterHook.class);
        binder().bind(new TypeLiteral<BindingCovertMethodHook<TrBindingMethodInfo>>() {
        }).to(TrBindingConvertMethodHook.class);
        // Multibinder lets other modules found by ServiceLoader add converters to the same set
        // instead of clashing on a single binding.
        Multibinder<BindingConverter> bindingConverters = Multibinder.newSetBinder(binder(),
            BindingConverter.class);
        bindingConverters.addBinding().to(TrBindingConverter.class);
        bindingConverters.addBinding().to(WsBindingConverter.class);
    }
}
