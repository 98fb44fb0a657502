/*
 * Builds the service metadata for TR bindings: a consumer gets the common reference metadata plus
 * a TR importer, and a provider gets the common service metadata plus its target and a TR
 * exporter. Both paths go through postProcess. It first lets the optional adapter hook adjust the
 * metadata, then copies the binding param's callback handler and serialize type. When a method
 * hook is injected, it also turns each method info into one method special. The isInBinding flag
 * given to the hooks is true for consumers and false for providers.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingMethodInfo;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.core.context.AsyncMethodSpecial;
import com.alipay.sofa.rpc.core.context.MethodSpecial;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.integration.binding.AlipayRpcBindingAdapter;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.rpc.integration.binding.spi.BindingMethodHook;
import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.google.inject.Inject;

import java.util.Properties;

/**
 * Binding adapter of binding.tr: services are published on the TR server, references call
 * over TR. The TR hooks fill the metadata from the binding and its methods.
 */
public class TrBindingAdapter extends AlipayRpcBindingAdapter<TrBinding> {

    /**
     * Optional injection: this stays null when nothing is bound, and postProcess then skips the
     * hook.
     */
    @Inject(optional = true)
    private BindingAdapterHook<TrBinding, ServiceMetadata>                                  adapterHook;

    /**
     * Also optional. When it is null, postProcess stops after the binding-level settings and adds
     * no method specials.
     */
    @Inject(optional = true)
    private BindingMethodHook<AsyncMethodSpecial, MethodSpecial, TrBindingMethodInfo> methodHook;

    @Override
    public BindingType getBindingType() {
        return TrBinding.TR_BINDING_TYPE;
    }

    @Override
    public Class<TrBinding> getBindingClass() {
        return TrBinding.class;
    }

    @Override
    protected ServiceMetadata createConsumerMetadata(Object contract, TrBinding binding,
                                                     SofaRuntimeContext sofaRuntimeContext) {
        ServiceMetadata metadata = createCommonReferenceMetadata((Contract) contract, binding,
            sofaRuntimeContext);
        // The hooks run before the TR importer is added, so they see the metadata without it.
        postProcess(metadata, binding, sofaRuntimeContext, true);
        // "TR" is not "XFIRE", so ProcessService.call sends these calls through the protocol
        // registered as "DEFAULT".
        metadata.addImporter("TR", new Properties());
        return metadata;
    }

    @Override
    protected ServiceMetadata createProviderMetadata(Object contract, TrBinding binding,
                                                     SofaRuntimeContext runtimeContext,
                                                     Object target) {
        ServiceMetadata metadata = createCommonServiceMetadata((Contract) contract, binding,
            runtimeContext);
        // The target is set before postProcess, so the adapter hook can already read it.
        metadata.setTarget(target);
        postProcess(metadata, binding, runtimeContext, false);
        // In ProcessService.registerProvider, a "TR" exporter with no "TR" entry in the protocol
        // map falls back to the TR provider server.
        metadata.addExporter("TR", new Properties());
        return metadata;
    }

    private void postProcess(ServiceMetadata metadata, TrBinding binding,
                             SofaRuntimeContext runtimeContext, boolean isInBinding) {
        // The adapter hook runs even when the binding has no param.
        if (adapterHook != null) {
            adapterHook.postProcess(metadata, binding, runtimeContext, isInBinding);
        }
        TrBindingParam param = binding.getParam();
        // With no param, the metadata gets no callback handler, no serialize type and no method
        // specials.
        if (param == null) {
            return;
        }
        // the callbacks the converter resolved: the binding's, then each method's
        metadata.setCallbackHandler(param.getCallbackHandler());
        // the serialize-type the calls go out with (read by the process service)
        metadata.addProperty("serializeType", param.getSerializeType());
        if (methodHook == null) {
            return;
        }
        for (TrBindingMethodInfo info : param.getMethodInfos()) {
            AsyncMethodSpecial asyncMethodSpecial = methodHook.createAsyncMethodSpecial(info);
            MethodSpecial methodSpecial = methodHook.createMethodSpecial(info);
            methodHook.postProcessMethodInfo(asyncMethodSpecial, methodSpecial, info, isInBinding);
            // The method's own callback handler is set on the async special, beside the
            // binding-level handler set on the metadata.
            if (asyncMethodSpecial != null) {
                asyncMethodSpecial.setCallbackHandler(info.getCallbackHandler());
            }
            // The async special wins when the hook made one. Otherwise the plain one is used, so
            // the hook must return at least one non-null special per method.
            MethodSpecial special = asyncMethodSpecial != null ? asyncMethodSpecial : methodSpecial;
            // the hook leaves the name and invoke type to the adapter
            special.setName(info.getName());
            special.setType(info.getType());
            metadata.addMethodSpecial(special);
        }
    }
}
