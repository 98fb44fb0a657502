/*
 * Translates TR binding configuration into service metadata. createMetadata builds a fresh
 * metadata object from the contract's group and version, and postProcess then fills it in, but
 * only for extended TR parameters. The reference side goes through the shared consumer steps plus
 * consumer-specific settings. The service side goes through the shared provider steps plus the
 * reliable-call flag. The two side-specific helpers cast the binding parameter and rely on
 * postProcess having already checked its type.
 */
package com.alipay.sofa.rpc.integration.binding.tr;

import com.alipay.sofa.rpc.api.binding.tr.AlipayTrBindingParam;
import com.alipay.sofa.rpc.api.binding.tr.TrBinding;
import com.alipay.sofa.rpc.api.binding.tr.TrBindingParam;
import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.common.base.Strings;

/**
 * how to translate the binding configs
 */
public class TrBindingAdapterHook extends AbstractBindingAdapterHook implements
                                                                     BindingAdapterHook<TrBinding, ServiceMetadata> {

    /**
     * Property key under which the consumer's client connection retry count is stored as a string.
     */
    public static final String CLIENTRETRYCONNECTIONTIMES_KEY = "CLIENTRETRYCONNECTIONTIMES";

    /** 
     * @see com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook#createMetadata(com.alipay.sofa.runtime.spi.binding.Contract, com.alipay.sofa.runtime.spi.component.SofaRuntimeContext)
     */
    @Override
    public ServiceMetadata createMetadata(Contract contract, SofaRuntimeContext runtimeContext) {
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        // Group and version are copied only when they are non-empty, so blank contract properties
        // leave the metadata's own values.
        if (!Strings.isNullOrEmpty(contract.getProperty("group"))) {
            metadata.setGroup(contract.getProperty("group"));
        }
        if (!Strings.isNullOrEmpty(contract.getProperty("version"))) {
            metadata.setVersion(contract.getProperty("version"));
        }
        // Reliable calls start disabled; on the provider side, postProcessProviderMetadata later
        // replaces this with the binding's own setting.
        metadata.setSupportReliableCall("false");
        return metadata;
    }

    /**
     * 处理bindingParam
     *
     * @see com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterHook#postProcess(com.alipay.sofa.rpc.core.context.ServiceMetadata, com.alipay.sofa.rpc.api.binding.RpcBinding, com.alipay.sofa.runtime.spi.component.SofaRuntimeContext, boolean)
     */
    @Override
    public void postProcess(ServiceMetadata servicemetadata, TrBinding binding,
                            SofaRuntimeContext sofaRuntimeContext, boolean isInBinding) {

        TrBindingParam param = binding.getParam();
        // Plain TR parameters get no post-processing at all, so the metadata stays as
        // createMetadata built it.
        if (!(param instanceof AlipayTrBindingParam)) {
            return;
        }
        SofaServiceMetadata metadata = (SofaServiceMetadata) servicemetadata;
        metadata.setSofa3Binding(((AlipayTrBindingParam) param).isSofa3Binding());
        // isInBinding true selects the reference (consumer) side. On both sides the shared common
        // step runs before the side-specific one.
        if (isInBinding) {
            postProcessCommReferenceMetadata(metadata, binding);
            postProcessConsumerMetadata(metadata, binding, sofaRuntimeContext);
        } else {
            postProcessCommServiceMetadata(metadata, binding);
            postProcessProviderMetadata(metadata, binding, sofaRuntimeContext);
        }
    }

    /**
     * 处理consumer的metadata
     *
     * @param metadata
     * @param binding
     * @param sofaRuntimeContext
     */
    public void postProcessConsumerMetadata(SofaServiceMetadata metadata, TrBinding binding,
                                            SofaRuntimeContext sofaRuntimeContext) {
        // The cast relies on postProcess having filtered out other parameter types; a direct call
        // with another type throws ClassCastException.
        AlipayTrBindingParam param = (AlipayTrBindingParam) binding.getParam();
        Object syncTxHandler = param.getSyncTxHandler();
        metadata.setSynTxHandler(syncTxHandler);
        Object addressFilter = param.getAddressFilter();
        metadata.setAddressFilter(addressFilter);
        metadata.setTimeoutInMultiple(param.isTimeoutInMultiple());
        //重连次数
        metadata.addProperty(CLIENTRETRYCONNECTIONTIMES_KEY, "" + param.getClientConnectionRetry());
        // Numbers become strings through concatenation, so a retry count of 3 is stored as "3" and
        // a quality of 0 as "0".
        metadata.addProperty("quality", "" + param.getQuality());
        // The reliable-callback group is copied only when the metadata already reports an existing
        // reliable call.
        if (metadata.isExistReliableCall()) {
            // 可靠消息回调 group
            metadata.setReliableGroupId(param.getGroupId());
        }
    }

    /**
     * 处理provider 的metadata
     *
     * @param metadata
     * @param binding
     * @param sofaRuntimeContext
     */
    public void postProcessProviderMetadata(SofaServiceMetadata metadata, TrBinding binding,
                                            SofaRuntimeContext sofaRuntimeContext) {
        AlipayTrBindingParam param = (AlipayTrBindingParam) binding.getParam();
        // Replaces the "false" default set in createMetadata with the binding's own reliable
        // value.
        metadata.setSupportReliableCall(param.getReliable());
    }
}
