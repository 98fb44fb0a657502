/*
 * Decides whether a service may be published, and always allows references. Outside zone mode,
 * publishing is always allowed. In zone mode, it picks a class and asks
 * ZoneClientHolder.zonePublishJudge, together with the binding's app name, whether to publish.
 */
package com.alipay.sofa.rpc.integration.binding;

import com.alipay.sofa.rpc.api.binding.RpcBinding;
import com.alipay.sofa.rpc.integration.binding.spi.BindingAdapterJudgmentHook;
import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.zoneclient.api.ZoneClientHolder;

/**
 * 判断是否需要发布
 */
public class OutBindingAdapterJudgmentHook implements
                                                    BindingAdapterJudgmentHook<RpcBinding, SofaRuntimeContext> {

    @Override
    public boolean outBindingJudgment(Object contractObject, RpcBinding binding, Object target,
                                      SofaRuntimeContext sofaRuntimeContext) {
        if (!ZoneClientHolder.isZoneMode()) {
            return true;
        }
        Contract contract = (Contract) contractObject;
        Class<?> originalClass = null;
        // Spring and api contracts take the class recorded in the binding param; any other
        // interface mode uses the runtime class of the target object.
        switch (contract.getInterfaceMode()) {
            case spring:
                originalClass = binding.getParam().getOriginalClass();
                break;
            case api:
                originalClass = binding.getParam().getOriginalClass();
                break;
            default:
                originalClass = target.getClass();
                break;
        }
        return ZoneClientHolder.zonePublishJudge(binding.getAppName(), originalClass);
    }

    @Override
    public boolean inBindingJudgment(Object contract, RpcBinding binding,
                                     SofaRuntimeContext sofaRuntimeContext) {
        return true;
    }

}
