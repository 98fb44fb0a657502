/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.service;

import com.alipay.sofa.runtime.api.binding.BindingType;

public interface BindingConverterFactory {
    BindingConverter getBindingConverter(BindingType bindingType);

    BindingConverter getBindingConverterByTagName(String tagName);
}
