/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.service.hook;

import com.alipay.sofa.runtime.spi.manager.ReferencePostProcessorManager;
import com.alipay.sofa.runtime.spi.service.ReferencePostProcessor;

import java.util.List;

public class DefaultReferencePostProcessorManager implements ReferencePostProcessorManager {
    private final List<ReferencePostProcessor> referencePostProcessors;

    public DefaultReferencePostProcessorManager(List<ReferencePostProcessor> referencePostProcessors) {
        this.referencePostProcessors = referencePostProcessors;
    }

    @Override
    public List<ReferencePostProcessor> getReferencePostProcessors() {
        return referencePostProcessors;
    }
}
