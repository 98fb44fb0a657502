/*
 * Indexes legacy binding converters by the tag name each supports and looks them up by tag; when
 * two converters share a tag, the earlier one in the list is kept.
 */
package com.alipay.sofa.runtime.alipaycomp.binding;

import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverter;
import com.alipay.sofa.runtime.alipaycomp.spi.service.AlipayBindingConverterFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The legacy binding converters of one application; the first for a tag wins.
 */
public class AlipayBindingConverterFactoryImpl implements AlipayBindingConverterFactory {
    private final Map<String, AlipayBindingConverter> converters = new HashMap<String, AlipayBindingConverter>();

    public AlipayBindingConverterFactoryImpl(List<AlipayBindingConverter> bindingConverters) {
        for (AlipayBindingConverter converter : bindingConverters) {
            // Without this check, put would let a later converter replace an earlier one for the
            // same tag.
            if (!converters.containsKey(converter.supportTagName())) {
                converters.put(converter.supportTagName(), converter);
            }
        }
    }

    @Override
    public AlipayBindingConverter getBindingConverterByTagName(String tagName) {
        // An unknown tag gives null.
        return converters.get(tagName);
    }
}
