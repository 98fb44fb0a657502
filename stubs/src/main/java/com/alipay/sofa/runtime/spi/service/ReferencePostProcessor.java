/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.service;

import com.alipay.sofa.runtime.spi.binding.Contract;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;

public interface ReferencePostProcessor {
    Object postProcess(Contract reference, Object proxy, SofaRuntimeContext sofaRuntimeContext);
}
