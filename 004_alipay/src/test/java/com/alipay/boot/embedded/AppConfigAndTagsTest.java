/*
 * Makes two checks of the middleware's Spring integration. First, a Boot application started on
 * the embedded configuration fills @AppConfig fields and hands out the AppConfiguration. Second,
 * an XML bean file in the slite2 namespace is turned into bean definitions by that namespace's
 * handlers.
 */
package com.alipay.boot.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alipay.boot.sofarpc.configuration.Slite2Configuration;
import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;
import com.alipay.sofa.runtime.spring.factory.ServiceFactoryBean;
import com.alipay.sofa.runtime.spring.parser.AsyncInitBeanDefinitionDecorator;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.io.ByteArrayResource;

/**
 * App-config injection in a Boot application, and the middleware XML namespace whose tags come
 * from the ServiceLoader providers.
 */
public class AppConfigAndTagsTest {

    public static class Holder implements AppConfigurationAware {
        @AppConfig("greeting")
        String           greeting = "unset";
        /**
         * No value is configured for this key, so the test expects the field to keep its
         * initializer.
         */
        @AppConfig("absent.key")
        String           kept     = "initial";
        AppConfiguration appConfiguration;

        @Override
        public void setAppConfiguration(AppConfiguration appConfiguration) {
            this.appConfiguration = appConfiguration;
        }
    }

    @Configuration
    @EnableAutoConfiguration
    static class App {
        @Bean
        Holder holder() {
            return new Holder();
        }
    }

    @Test
    public void appConfigIsInjected() {
        // The embedded configuration is set up and the greeting is put in place before run(),
        // because injection happens while the context creates its beans.
        Slite2Configuration.embededInit();
        Slite2Configuration.properties.put("greeting", "hello");
        // WebApplicationType.NONE keeps Boot from starting a web server.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
            .web(WebApplicationType.NONE).properties("spring.application.name=bootapp").run()) {
            Holder holder = context.getBean(Holder.class);
            assertEquals("hello", holder.greeting);
            assertEquals("initial", holder.kept);
            assertEquals("hello", holder.appConfiguration.getPropertyValue("greeting"));
        }
    }

    @Test
    public void middlewareTagsAreParsedByTheirProviders() {
        // The bean carries the namespace's async-init attribute and the service tag refers to that
        // bean. The schemaLocation pairs each namespace with its XSD for the validating reader.
        String xml = "<beans xmlns='http://www.springframework.org/schema/beans'"
                     + " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'"
                     + " xmlns:s='http://www.alipay.com/schema/slite2'"
                     + " xsi:schemaLocation='http://www.springframework.org/schema/beans"
                     + " http://www.springframework.org/schema/beans/spring-beans.xsd"
                     + " http://www.alipay.com/schema/slite2 http://www.alipay.com/schema/slite2.xsd'>"
                     + "<bean id='impl' class='java.lang.Object' init-method='toString' s:async-init='true'/>"
                     + "<s:service id='svc' ref='impl' interface='java.lang.Runnable'/></beans>";
        // Only definitions are read into the factory and no bean is created, so neither the init
        // method nor the interface is exercised.
        DefaultListableBeanFactory factory = new DefaultListableBeanFactory();
        new XmlBeanDefinitionReader(factory).loadBeanDefinitions(new ByteArrayResource(xml
            .getBytes(StandardCharsets.UTF_8)));
        assertEquals(ServiceFactoryBean.class.getName(), factory.getBeanDefinition("svc")
            .getBeanClassName());
        BeanDefinition impl = factory.getBeanDefinition("impl");
        // With async-init true, the decorator is expected to move the init method name into an
        // attribute and clear the regular init method, so the container does not call that method
        // itself.
        assertEquals("toString", impl
            .getAttribute(AsyncInitBeanDefinitionDecorator.ASYNC_INIT_METHOD_NAME));
        assertNull(impl.getInitMethodName());
    }
}
