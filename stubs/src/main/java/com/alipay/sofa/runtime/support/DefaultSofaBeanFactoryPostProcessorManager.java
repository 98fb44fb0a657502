/* Stand-in for the runtime core: services, references and the JVM binding, kept as components of the application. */
package com.alipay.sofa.runtime.support;

import com.alipay.sofa.runtime.spi.manager.SofaBeanFactoryPostProcessorManager;
import com.alipay.sofa.runtime.spi.spring.SofaBeanFactoryPostProcessor;

import java.util.List;

public class DefaultSofaBeanFactoryPostProcessorManager implements SofaBeanFactoryPostProcessorManager {
    private final List<SofaBeanFactoryPostProcessor> sofaBeanFactoryPostProcessors;

    public DefaultSofaBeanFactoryPostProcessorManager(List<SofaBeanFactoryPostProcessor> sofaBeanFactoryPostProcessors) {
        this.sofaBeanFactoryPostProcessors = sofaBeanFactoryPostProcessors;
    }

    @Override
    public List<SofaBeanFactoryPostProcessor> getSofaBeanFactoryPostProcessors() {
        return sofaBeanFactoryPostProcessors;
    }
}
