/* Stand-in for the runtime core API: the type the container and its applications program against. */
package com.alipay.sofa.runtime.api.client.param;

import com.alipay.sofa.runtime.api.binding.BindingType;

public interface BindingParam {
    BindingType getBindingType();
}
