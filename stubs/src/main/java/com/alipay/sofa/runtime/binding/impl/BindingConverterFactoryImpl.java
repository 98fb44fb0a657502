/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.binding.impl;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.alipay.sofa.runtime.spi.service.BindingConverterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The binding converters of one application, looked up by binding type or by XML tag. */
public class BindingConverterFactoryImpl implements BindingConverterFactory {
    private final Map<BindingType, BindingConverter> byType = new HashMap<BindingType, BindingConverter>();
    private final Map<String, BindingConverter>      byTag  = new HashMap<String, BindingConverter>();

    public BindingConverterFactoryImpl(List<BindingConverter> bindingConverters) {
        for (BindingConverter converter : bindingConverters) {
            if (!byType.containsKey(converter.supportBindingType())) {
                byType.put(converter.supportBindingType(), converter);
            }
            if (!byTag.containsKey(converter.supportTagName())) {
                byTag.put(converter.supportTagName(), converter);
            }
        }
    }

    @Override
    public BindingConverter getBindingConverter(BindingType bindingType) {
        return byType.get(bindingType);
    }

    @Override
    public BindingConverter getBindingConverterByTagName(String tagName) {
        return byTag.get(tagName);
    }
}
