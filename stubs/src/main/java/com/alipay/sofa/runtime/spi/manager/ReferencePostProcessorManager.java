/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.spi.manager;

import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;

import java.util.List;

public interface ReferencePostProcessorManager {
    List<ReferencePostProcessor> getReferencePostProcessors();
}
