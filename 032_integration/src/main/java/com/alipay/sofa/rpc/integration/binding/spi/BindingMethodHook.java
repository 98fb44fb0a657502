package com.alipay.sofa.rpc.integration.binding.spi;

/**
 * Extension point of a binding adapter for one method: builds its method specials from the
 * method info of the binding.
 */
public interface BindingMethodHook<A, M, I> {

    A createAsyncMethodSpecial(I info);

    M createMethodSpecial(I info);

    void postProcessMethodInfo(A asyncMethodSpecial, M methodSpecial, I info, boolean isInBinding);
}
