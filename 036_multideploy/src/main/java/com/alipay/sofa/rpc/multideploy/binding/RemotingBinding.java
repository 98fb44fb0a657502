/*
 * Attaches a consumer to a provider's proxy across two runtime contexts, and detaches it.
 */
package com.alipay.sofa.rpc.multideploy.binding;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public interface RemotingBinding {

    void binding(Object proxy, SofaRuntimeContext called, SofaRuntimeContext target) throws Exception;

    void unbinding(Object proxy) throws Exception;
}
