package com.alipay.sofa.runtime.alipaycomp.spi.service;

import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.spi.binding.Binding;
import com.alipay.sofa.runtime.spi.service.BindingConverter;

/**
 * A binding converter for the binding elements of the legacy namespaces.
 */
public interface AlipayBindingConverter<P extends BindingParam, B extends Binding> extends
                                                                                   BindingConverter<P, B> {
}
