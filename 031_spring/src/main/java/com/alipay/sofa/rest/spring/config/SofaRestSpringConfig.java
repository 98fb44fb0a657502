package com.alipay.sofa.rest.spring.config;

import com.alipay.sofa.rest.spring.context.support.RestBootstrapAwarePostProcessor;
import com.alipay.sofa.rest.spring.module.SpringRestGuice;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * REST beans of an application context: RestBootstrapAware beans, such as the rest-server and
 * rest-client configurers, get the bootstrap before they initialize.
 */
@Configuration(proxyBeanMethods = false)
public class SofaRestSpringConfig {

    @Bean
    public static RestBootstrapAwarePostProcessor restBootstrapAwarePostProcessor() {
        return SpringRestGuice.getSingleton().getInjector()
            .getInstance(RestBootstrapAwarePostProcessor.class);
    }
}
