/*
 * Registers the transport-protocol hook implementations with the dependency-injection binder, so
 * that code asking for a hook interface receives the TR-specific class. configure is the only
 * member. It adds five bindings, and each one maps a fully parameterized generic hook interface to
 * one concrete class; two of those classes are the TR adapter and method hooks defined alongside.
 */
package com.alipay.sofa.rpc.integration.binding.module;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.module.RpcModule;
import com.alipay.sofa.rpc.integration.binding.OutBindingAdapterJudgmentHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterJudgmentHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook;
import com.alipay.sofa.rpc.integration.binding.tr.TrBindingAdapterHook;
import com.alipay.sofa.rpc.integration.binding.tr.TrBindingMethodHook;
import com.alipay.sofa.rpc.spring.binding.spi.BindingConverterHook;
import com.alipay.sofa.rpc.spring.binding.spi.BindingCovertMethodHook;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConvertMethodHook;
import com.alipay.sofa.rpc.spring.binding.tr.TrBindingConverterHook;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.inject.TypeLiteral;

/**
 * 传输协议中用到的扩展点
 */
public class BindingHookModule extends RpcModule {

    @Override
    protected void configure() {

        // Each binding uses an anonymous TypeLiteral subclass because generic type arguments are
        // erased at runtime. The subclass keeps the full parameterized type, so Guice can tell
        // BindingConverterHook of TrBindingParam apart from other parameterizations of the same
        // interface.
        binder().bind(new TypeLiteral<BindingConverterHook<TrBindingParam>>() {
        }).to(TrBindingConverterHook.class);

        binder().bind(new TypeLiteral<BindingAdapterHook<TrBinding, ServiceMetadata>>() {
        }).to(TrBindingAdapterHook.class);

        binder()
            .bind(
                new TypeLiteral<BindingMethodHook<AsyncMethodSpecial, MethodSpecial, TrBindingMethodInfo>>() {
                })
            .to(TrBindingMethodHook.class);

        binder().bind(new TypeLiteral<BindingCovertMethodHook<TrBindingMethodInfo>>() {
        }).to(TrBindingConvertMethodHook.class);
        // Unlike the TR hooks above it, this judgment hook is keyed on the general RpcBinding type
        // and the runtime context rather than on a TR-specific type.
        binder().bind(new TypeLiteral<BindingAdapterJudgmentHook<RpcBinding, SofaRuntimeContext>>() {
        }).to(OutBindingAdapterJudgmentHook.class);
    }

}
