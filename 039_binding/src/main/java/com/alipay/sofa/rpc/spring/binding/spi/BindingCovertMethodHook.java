package com.alipay.sofa.rpc.spring.binding.spi;

import org.w3c.dom.Element;

/**
 * Supplies and finishes the info for each method; isRef is true when the method is parsed in
 * binding.
 */
public interface BindingCovertMethodHook<T> {

    /***
     * create method info
     * @return method info
     */
    T creatMethodInfo();

    /***
     * post process method info
     * @param methodElement Element
     * @param t method info
     * @param isRef ref or bind
     */
    void postProcessMethodInfo(Element methodElement, T t, boolean isRef);
}
