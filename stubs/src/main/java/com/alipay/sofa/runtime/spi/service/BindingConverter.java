/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.service;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.api.client.param.BindingParam;
import com.alipay.sofa.runtime.spi.binding.Binding;
import org.w3c.dom.Element;

public interface BindingConverter<P extends BindingParam, B extends Binding> {
    B convert(P bindingParam, BindingConverterContext bindingConverterContext);

    B convert(Element element, BindingConverterContext bindingConverterContext);

    BindingType supportBindingType();

    String supportTagName();
}
