/* Stand-in for the Spring Boot runtime starter: sets up for a Boot application the runtime that the
   container's runtime plug-in (044's SofaActivator) and its runtime-create stage set up, and adds
   the bean post-processors that hand the service and reference beans the application's runtime
   context and run async-init methods. */
package com.alipay.sofa.boot.autoconfigure.runtime;

import com.alipay.boot.sofarpc.configuration.Slite2Configuration;
import com.alipay.sofa.runtime.SofaFrameworkImpl;
import com.alipay.sofa.runtime.SofaFrameworkInternal;
import com.alipay.sofa.runtime.api.client.ReferenceClient;
import com.alipay.sofa.runtime.api.client.ServiceClient;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.ce.integration.guice.IntegrationModule;
import com.alipay.sofa.runtime.client.impl.ClientFactoryImpl;
import com.alipay.sofa.runtime.component.impl.StandardSofaRuntimeManager;
import com.alipay.sofa.runtime.impl.AppConfigurationImpl;
import com.alipay.sofa.runtime.service.client.ReferenceClientImpl;
import com.alipay.sofa.runtime.service.client.ServiceClientImpl;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.alipay.sofa.runtime.spring.AsyncProxyBeanPostProcessor;
import com.alipay.sofa.runtime.spring.SofaRuntimeContextAwareProcessor;
import com.alipay.sofa.runtime.utils.GuiceBuilder;
import com.google.inject.Module;

import java.io.IOException;
import java.util.Collections;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;

/** The application's runtime is named by spring.application.name and shut down with the context. */
public class SofaRuntimeAutoConfiguration implements BeanFactoryPostProcessor, EnvironmentAware,
                                         DisposableBean {
    private Environment        environment;
    private SofaRuntimeManager sofaRuntimeManager;

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        ClassLoader classLoader = SofaRuntimeAutoConfiguration.class.getClassLoader();
        synchronized (SofaFrameworkHolder.class) {
            if (SofaFrameworkHolder.sofaFramework == null) {
                SofaActivator activator = new SofaActivator();
                SofaFrameworkConfiguration configuration = activator.setUpSofaFrameworkConfig();
                try {
                    activator.configureSofaLoggers(configuration);
                } catch (IOException e) {
                    throw new IllegalStateException("configure the runtime's loggers", e);
                }
                SofaFrameworkHolder.setInjector(GuiceBuilder.build(classLoader,
                    new Module[] { new IntegrationModule() }));
                SofaFrameworkImpl framework = new SofaFrameworkImpl();
                framework.init(configuration);
                SofaFrameworkHolder.setSofaFramework(framework);
            }
        }
        Slite2Configuration.embededInit();
        sofaRuntimeManager = new StandardSofaRuntimeManager(environment.getProperty(
            "spring.application.name", "application"), classLoader, new AppConfigurationImpl(
            Slite2Configuration.properties), new ClientFactoryImpl(),
            Collections.<SofaRuntimeEventListener> emptyList());
        ((SofaFrameworkInternal) SofaFrameworkHolder.sofaFramework)
            .registerSofaRuntimeManager(sofaRuntimeManager);
        sofaRuntimeManager.getComponentManager().registerComponentClient(ServiceClient.class,
            new ServiceClientImpl(sofaRuntimeManager.getSofaRuntimeContext()));
        sofaRuntimeManager.getComponentManager().registerComponentClient(ReferenceClient.class,
            new ReferenceClientImpl(sofaRuntimeManager.getSofaRuntimeContext()));

        beanFactory.addBeanPostProcessor(new SofaRuntimeContextAwareProcessor(sofaRuntimeManager
            .getSofaRuntimeContext()));
        // The Boot application is one module, named after the application.
        AsyncProxyBeanPostProcessor asyncProxy = new AsyncProxyBeanPostProcessor(
            sofaRuntimeManager.getAppName(), sofaRuntimeManager.getAppName());
        asyncProxy.setBeanFactory(beanFactory);
        beanFactory.addBeanPostProcessor(asyncProxy);
    }

    @Override
    public void destroy() {
        if (sofaRuntimeManager != null) {
            sofaRuntimeManager.shutdown();
            SofaFrameworkHolder.sofaFramework.removeSofaRuntimeManager(sofaRuntimeManager
                .getAppName());
        }
    }
}
