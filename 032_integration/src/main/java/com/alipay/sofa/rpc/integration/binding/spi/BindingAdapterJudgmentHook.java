package com.alipay.sofa.rpc.integration.binding.spi;

/**
 * Extension point of a binding adapter that decides whether a service is published (out
 * binding) and whether a reference is bound (in binding).
 */
public interface BindingAdapterJudgmentHook<B, C> {

    boolean outBindingJudgment(Object contract, B binding, Object target, C sofaRuntimeContext);

    boolean inBindingJudgment(Object contract, B binding, C sofaRuntimeContext);
}
