/*
 * Holds the binding converters Guice gathers into one injected set, copied into a list so callers
 * read them in the set's iteration order.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.converter;

import com.alipay.sofa.runtime.spi.service.BindingConverter;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@Singleton
public class BindingConverterSet {
    private List<BindingConverter> bindingConverters = new ArrayList<>();

    /**
     * Appends rather than replaces, so each further call adds the entries again.
     */
    @Inject
    public void setBindingConverters(Set<BindingConverter> bindingConverters) {
        for (BindingConverter bindingConverter : bindingConverters) {
            this.bindingConverters.add(bindingConverter);
        }
    }

    public List<BindingConverter> getBindingConverters() {
        return bindingConverters;
    }
}
