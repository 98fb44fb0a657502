/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.binding;

import com.alipay.sofa.runtime.api.binding.BindingType;

public interface BindingAdapterManager {
    BindingAdapter loadAdapter(BindingType bindingType);
}
