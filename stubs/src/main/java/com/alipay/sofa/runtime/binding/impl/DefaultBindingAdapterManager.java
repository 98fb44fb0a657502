/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.binding.impl;

import com.alipay.sofa.runtime.api.binding.BindingType;
import com.alipay.sofa.runtime.spi.binding.BindingAdapter;
import com.alipay.sofa.runtime.spi.binding.BindingAdapterManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The binding adapters of one application, looked up by binding type. */
public class DefaultBindingAdapterManager implements BindingAdapterManager {
    private final Map<BindingType, BindingAdapter> adapters = new HashMap<BindingType, BindingAdapter>();

    public DefaultBindingAdapterManager(List<BindingAdapter> bindingAdapters) {
        for (BindingAdapter adapter : bindingAdapters) {
            if (!adapters.containsKey(adapter.getBindingType())) {
                adapters.put(adapter.getBindingType(), adapter);
            }
        }
    }

    @Override
    public BindingAdapter loadAdapter(BindingType bindingType) {
        return adapters.get(bindingType);
    }
}
