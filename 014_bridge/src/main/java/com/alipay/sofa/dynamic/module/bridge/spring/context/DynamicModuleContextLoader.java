/*
 * Builds and owns one isolated Spring context for a module. The constructor wires a fresh bean
 * factory, a StandardModuleContext around that same factory and a module-specific XML reader, all
 * tied to the module class loader. loadModuleSpringContext then adds the autowiring and SOFA
 * post-processors, reads every Spring XML the descriptor lists, registers the uninstall callback
 * bean and refreshes the context. clear() closes the context and drops every reference, after
 * which the instance cannot be used again.
 */
package com.alipay.sofa.dynamic.module.bridge.spring.context;

import com.alipay.sofa.dynamic.module.bridge.callback.UninstallShutdownCallback;
import com.alipay.sofa.dynamic.module.bridge.spring.resolver.ModuleNamespaceHandlerResolver;
import com.alipay.sofa.dynamic.module.spi.module.ModuleDescriptor;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.runtime.spring.AppConfigurationBeanPostProcessor;
import com.alipay.sofa.runtime.spring.ApplicationShutdownCallbackProcessor;
import com.alipay.sofa.runtime.spring.ApplicationStartupCallbackProcessor;
import com.alipay.sofa.runtime.spring.ClientFactoryBeanPostProcessor;
import com.alipay.sofa.runtime.spring.ServiceAnnotationBeanPostProcessor;
import com.alipay.sofa.runtime.spring.SofaRuntimeContextAwareProcessor;

import java.net.URL;

import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.annotation.AutowiredAnnotationBeanPostProcessor;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.ApplicationContext;

/**
 * @Description: 模块加载器
 */
public class DynamicModuleContextLoader {

    private StandardModuleContext applicationContext;

    private DefaultListableBeanFactory beanFactory;

    private XmlBeanDefinitionReader beanDefinitionReader;

    private ModuleDescriptor moduleDescriptor;

    private ModuleRuntimeManager moduleRuntimeManager;

    public DynamicModuleContextLoader(ModuleDescriptor moduleDescriptor,
                                      ModuleRuntimeManager moduleRuntimeManager) {
        this.moduleDescriptor = moduleDescriptor;
        this.moduleRuntimeManager = moduleRuntimeManager;

        // define module bean factory
        this.beanFactory = new DefaultListableBeanFactory();

        // Bean classes named in the module's XML are resolved through the module loader instead of
        // the loader that holds this class.
        this.beanFactory.setBeanClassLoader(moduleRuntimeManager.getModuleClassLoader());

        // 允许bean定义覆盖
        this.beanFactory.setAllowBeanDefinitionOverriding(Boolean.TRUE.toString().equals(
                moduleRuntimeManager.getModuleConfig().get("allow_bean_definition_overriding")));

        // define module application context with config properties
        this.applicationContext = new StandardModuleContext(this.beanFactory,
                moduleRuntimeManager.getModuleConfig());

        // set class loader
        this.applicationContext.setClassLoader(moduleRuntimeManager.getModuleClassLoader());

        // define bean reader
        this.beanDefinitionReader = new ModuleXmlBeanDefinitionReader(this.applicationContext);

        // Schema and DTD validation of the module XML is turned off.
        this.beanDefinitionReader.setValidating(false);

        // 模块的命名解析器
        this.beanDefinitionReader.setNamespaceHandlerResolver(new ModuleNamespaceHandlerResolver(
                moduleRuntimeManager.getModuleClassLoader(),
                moduleRuntimeManager.getModuleUniqueName()));
    }

    private void addBeanFactoryPostProcessors() {

    }

    /**
     * These are registered straight on the factory rather than as beans, so they are in place
     * before refresh creates any bean. They apply in the order added, and each SOFA processor
     * receives the runtime objects of this module's manager.
     */
    private void addBeanPostProcessors() {
        // 自动依赖注入
        AutowiredAnnotationBeanPostProcessor autowiredAnnotationBeanPostProcessor = new AutowiredAnnotationBeanPostProcessor();
        autowiredAnnotationBeanPostProcessor.setBeanFactory(this.beanFactory);
        this.beanFactory.addBeanPostProcessor(autowiredAnnotationBeanPostProcessor);
        // 处理reference
        ClientFactoryBeanPostProcessor clientFactoryBeanPostProcessor = new ClientFactoryBeanPostProcessor(
                this.moduleRuntimeManager.getClientFactoryInternal());
        this.beanFactory.addBeanPostProcessor(clientFactoryBeanPostProcessor);
        // 处理sofa服务发布
        ServiceAnnotationBeanPostProcessor serviceAnnotationBeanPostProcessor = new ServiceAnnotationBeanPostProcessor(
                this.moduleRuntimeManager.getSofaRuntimeContext(), this.applicationContext);
        this.beanFactory.addBeanPostProcessor(serviceAnnotationBeanPostProcessor);

        // 处理sofa运行时
        SofaRuntimeContextAwareProcessor sofaRuntimeContextAwareProcessor = new SofaRuntimeContextAwareProcessor(
                this.moduleRuntimeManager.getSofaRuntimeContext());
        this.beanFactory.addBeanPostProcessor(sofaRuntimeContextAwareProcessor);
        // 处理配置
        AppConfigurationBeanPostProcessor appConfigurationBeanPostProcessor = new AppConfigurationBeanPostProcessor(
                this.moduleRuntimeManager.getSofaRuntimeContext().getAppConfiguration());
        this.beanFactory.addBeanPostProcessor(appConfigurationBeanPostProcessor);

        ApplicationStartupCallbackProcessor applicationStartupCallbackProcessor = new ApplicationStartupCallbackProcessor(
                this.moduleRuntimeManager.getSofaRuntimeManager());
        this.beanFactory.addBeanPostProcessor(applicationStartupCallbackProcessor);

        ApplicationShutdownCallbackProcessor applicationShutdownCallbackProcessor = new ApplicationShutdownCallbackProcessor(
                this.moduleRuntimeManager.getSofaRuntimeManager());
        this.beanFactory.addBeanPostProcessor(applicationShutdownCallbackProcessor);
    }

    private void customizeModuleContext() throws Exception {

    }

    /**
     * Call at most once per instance, since a GenericApplicationContext refuses a second refresh.
     * Post-processors go in before the XML is read, and the callback bean before refresh, so both
     * take effect for every bean created during refresh.
     */
    public void loadModuleSpringContext() throws Exception {

        customizeModuleContext();

        // add some bean factory post processors
        this.addBeanFactoryPostProcessors();

        // add post processors
        this.addBeanPostProcessors();

        // load spring bean definitions
        for (URL springXml : this.moduleDescriptor.getSpringXmls()) {
            // Each URL is passed as its external string form, such as file:/... or
            // jar:file:/...!/..., which routes the load through the context's resource lookup.
            this.beanDefinitionReader.loadBeanDefinitions(springXml.toExternalForm());
        }

        this.registerModuleShutdownCallback();

        // refresh instantiates the non-lazy singletons, so errors in module beans surface here and
        // propagate out of the bootstrapper's startup.
        this.applicationContext.refresh();
    }

    private void registerModuleShutdownCallback() {
        // The bean is named by the class's full name and is registered after the XML beans. A
        // module bean with that same name is replaced when overriding is on and makes this call
        // throw when it is off.
        this.applicationContext.registerBeanDefinition(
                UninstallShutdownCallback.class.getName(),
                new RootBeanDefinition(UninstallShutdownCallback.class));
    }

    /**
     * Valid only between refresh and clear: before refresh the context rejects bean access, and
     * after clear the field is null.
     */
    public Object getBean(String beanName) {
        return this.applicationContext.getBean(beanName);
    }

    public ApplicationContext getApplicationContext() {
        return this.applicationContext;
    }

    public BeanFactory getBeanFactory() {
        return this.beanFactory;
    }

    /**
     * Closing destroys the module's singletons. The fields are then nulled, so the loader holds
     * nothing of the module and any later accessor call fails.
     */
    public void clear() {
        this.applicationContext.close();
        this.applicationContext = null;
        this.beanFactory = null;
        this.beanDefinitionReader = null;
        this.moduleDescriptor = null;
        this.moduleRuntimeManager = null;
    }
}
