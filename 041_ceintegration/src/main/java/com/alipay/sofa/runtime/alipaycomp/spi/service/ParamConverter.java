package com.alipay.sofa.runtime.alipaycomp.spi.service;

import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.service.api.BindingType;
import com.alipay.sofa.service.api.client.CommonBindingParameter;

/**
 * Turns a legacy client binding parameter of one binding type into a runtime binding parameter.
 */
public interface ParamConverter<T extends CommonBindingParameter> {
    BindingParam convert(T bindingParameter);

    BindingType getBindingType();
}
