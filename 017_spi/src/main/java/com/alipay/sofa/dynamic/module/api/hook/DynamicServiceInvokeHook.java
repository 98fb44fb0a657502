package com.alipay.sofa.dynamic.module.api.hook;

/**
 * Hook called around invocations of services that dynamic modules publish.
 */
public interface DynamicServiceInvokeHook {
}
