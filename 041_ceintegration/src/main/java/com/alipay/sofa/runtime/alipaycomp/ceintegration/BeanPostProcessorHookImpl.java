/*
 * Supplies the Spring bean post processors for an application, building a new list on each call
 * from the runtime context and the application model. Each processor gets the application
 * properties, the runtime context, a client, or the application name.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.alipaycomp.spring.ApplicationConfigrationAwareProcessor;
import com.alipay.sofa.runtime.alipaycomp.spring.ApplicationNameAwareProcessor;
import com.alipay.sofa.runtime.alipaycomp.spring.FrameworkClientAwareProcessor;
import com.alipay.sofa.runtime.alipaycomp.spring.HealthCheckComponentCallbackPostProcessor;
import com.alipay.sofa.runtime.alipaycomp.spring.OsgiReferenceProcessor;
import com.alipay.sofa.runtime.alipaycomp.spring.UniformEventAdapterBeanDefinitionPostProcessor;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.ce.integration.spring.BeanPostProcessorHook;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeContext;
import com.alipay.sofa.service.api.client.Client;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanPostProcessor;

public class BeanPostProcessorHookImpl implements BeanPostProcessorHook {

    @Override
    public List<BeanPostProcessor> getBeanPostProcessors(
                                                         SofaRuntimeContext sofaRuntimeContext,
                                                         ApplicationRuntimeModel application) {
        // New processor instances are made per call, so applications share no processor instances
        // through this hook.
        List<BeanPostProcessor> list = new ArrayList<BeanPostProcessor>();
        list.add(new ApplicationConfigrationAwareProcessor(application.getProperties()));
        list.add(new OsgiReferenceProcessor(sofaRuntimeContext));
        // The client wraps the same runtime context given to the reference processor.
        Client client = new Client(sofaRuntimeContext);
        list.add(new FrameworkClientAwareProcessor(client));
        // The last three processors all receive the application name taken from the runtime
        // context, not from the application model.
        list.add(new ApplicationNameAwareProcessor(sofaRuntimeContext.getAppName()));
        list.add(new HealthCheckComponentCallbackPostProcessor(sofaRuntimeContext.getAppName()));
        list.add(new UniformEventAdapterBeanDefinitionPostProcessor(sofaRuntimeContext.getAppName()));
        return list;
    }
}
