/*
 * Optionally installs an application-chosen placeholder resolver into a Spring bean factory.
 * postProcessBeanFactory reads the class name from the application configuration and, when set,
 * builds a SOFAPropertiesPlaceholderConfigurer and registers it as a singleton. That configurer
 * loads and initialises the named AppPlaceholderProcessor through the application's class loader,
 * then, while resolving, tries its own properties first and asks the processor only for
 * placeholders they lack, copying non-empty answers back into the application configuration.
 */
package com.alipay.sofa.runtime.ce.integration.spring;

import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.sofa.runtime.api.processor.AppPlaceholderProcessor;
import com.alipay.sofa.runtime.ce.integration.ApplicationRuntimeModel;
import com.alipay.sofa.runtime.impl.AppConfigurationImpl;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.util.Properties;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanFactoryPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class PlaceholderConfigRegisterPostProcessor implements BeanFactoryPostProcessor {
    private ApplicationRuntimeModel application;

    public PlaceholderConfigRegisterPostProcessor(ApplicationRuntimeModel application) {
        this.application = application;
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory)
                                                                                   throws BeansException {
        String placeHolderClass = application.getSofaRuntimeContext().getAppConfiguration()
            .getPropertyValue("sofa_runtime_app_placeholder_processor");
        // A missing or blank setting is not an error: nothing is registered and the bean factory
        // is left unchanged.
        if (placeHolderClass == null || placeHolderClass.trim().length() == 0) {
            if (SofaLogger.DEFAULT_LOG.isDebugEnabled()) {
                SofaLogger.DEFAULT_LOG.debug("{} not configured.",
                    "sofa_runtime_app_placeholder_processor");
            }
            return;
        }
        placeHolderClass = placeHolderClass.trim();
        SOFAPropertiesPlaceholderConfigurer sofaPlaceholderConfig = new SOFAPropertiesPlaceholderConfigurer(
            this.application, placeHolderClass);
        // Registered under a fixed name, so each bean factory holds at most one such configurer.
        beanFactory.registerSingleton("__SOFA_PLACEHOLDER_CONFIG_BEAN__", sofaPlaceholderConfig);
    }

    private static class SOFAPropertiesPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
        private AppPlaceholderProcessor  appPlaceholderProcessor;
        private ApplicationRuntimeModel  applicationRuntimeModel;

        public SOFAPropertiesPlaceholderConfigurer(ApplicationRuntimeModel application,
                                                   String appPlaceholderProcessClass) {
            try {
                this.applicationRuntimeModel = application;

                // Placeholders that neither source resolves are left in place instead of failing
                // bean factory processing.
                super.setIgnoreUnresolvablePlaceholders(true);
                ClassLoader appClassLoader = application.getBeanClassLoader();
                Class appClass = null;
                try {
                    // Loaded through the application's bean class loader so the processor class
                    // can come from the application itself.
                    appClass = appClassLoader.loadClass(appPlaceholderProcessClass);
                } catch (ClassNotFoundException e) {
                    String msg = "Application placeholder process class"
                                 + appPlaceholderProcessClass + " not found!";
                    SofaLogger.DEFAULT_LOG.error(msg, e);
                    throw new DeploymentException(msg, e);
                }
                // newInstance needs an accessible no-argument constructor; the type check follows
                // so a wrong class fails with a clear message.
                Object instance = appClass.newInstance();
                if (!(instance instanceof AppPlaceholderProcessor)) {
                    throw new DeploymentException("Class " + appPlaceholderProcessClass
                                                  + " must implement "
                                                  + AppPlaceholderProcessor.class.getName());
                }
                this.appPlaceholderProcessor = (AppPlaceholderProcessor) instance;
                this.appPlaceholderProcessor.init(application.getSofaRuntimeContext()
                    .getAppConfiguration());
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        protected String resolvePlaceholder(String placeholder, Properties props) {
            String propertyValue = super.resolvePlaceholder(placeholder, props);
            if (propertyValue == null) {
                String resolvedValue = this.appPlaceholderProcessor.resolve(placeholder);
                // An empty or null answer is returned but not stored; a null leaves the
                // placeholder unresolved, which the ignore setting tolerates.
                if (resolvedValue != null && resolvedValue.length() != 0) {//put it into the app configuration
                    // The cast requires the configuration to be an AppConfigurationImpl; any other
                    // implementation throws ClassCastException here.
                    AppConfigurationImpl appConfiguration = (AppConfigurationImpl) this.applicationRuntimeModel
                        .getSofaRuntimeContext().getAppConfiguration();
                    appConfiguration.setProperty(placeholder, resolvedValue);
                }
                return resolvedValue;
            }
            return propertyValue;
        }
    }
}
