/*
 * Binds or unbinds cross-application services when an application's runtime context starts or
 * stops.
 */
package com.alipay.sofa.rpc.multideploy.binding.service;

import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public interface RemotingBindingHandler {

    void binding(SofaRuntimeContext called);

    void unbinding(SofaRuntimeContext runtime);
}
