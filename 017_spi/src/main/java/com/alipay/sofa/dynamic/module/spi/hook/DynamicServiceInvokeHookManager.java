/*
 * Registry contract for service-invoke hooks: add hooks one at a time, then read them back as a
 * list.
 */
package com.alipay.sofa.dynamic.module.spi.hook;

import com.alipay.sofa.dynamic.module.api.hook.DynamicServiceInvokeHook;

import java.util.List;

public interface DynamicServiceInvokeHookManager {

    void registerHook(DynamicServiceInvokeHook dynamicServiceInvokeHook);

    List<DynamicServiceInvokeHook> getHooks();
}
