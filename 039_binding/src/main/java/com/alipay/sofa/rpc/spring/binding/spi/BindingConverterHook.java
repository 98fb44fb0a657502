package com.alipay.sofa.rpc.spring.binding.spi;

import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import org.w3c.dom.Element;

/**
 * Optional extension for TrBindingConverter: createParameter supplies the parameter object before
 * any parsing, and postProcessParameter runs after parsing and after the default client timeout is
 * applied.
 */
public interface BindingConverterHook<T extends BindingParam> {

    /***
     * create xml element parameter before the xml element is parsed
     * @param element element
     * @param bindingConverterContext bindingConverterContext
     * @return BindingParam
     */
    T createParameter(Element element, BindingConverterContext bindingConverterContext);

    /***
     * post process parameter after xml element parse prop
     * @param param param
     * @param element element
     * @param bindingConverterContext bindingConverterContext
     */
    void postProcessParameter(T param, Element element, BindingConverterContext bindingConverterContext);
}
