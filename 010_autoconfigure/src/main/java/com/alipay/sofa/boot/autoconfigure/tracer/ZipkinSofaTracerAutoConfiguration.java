package com.alipay.sofa.boot.autoconfigure.tracer;

import com.alipay.sofa.tracer.plugins.zipkin.ZipkinSofaTracerRestTemplateCustomizer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;

/**
 * Base of the remote tracer reporter configuration: the customizer of the reporter's RestTemplate.
 */
public class ZipkinSofaTracerAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public ZipkinSofaTracerRestTemplateCustomizer zipkinSofaTracerRestTemplateCustomizer() {
        return new ZipkinSofaTracerRestTemplateCustomizer();
    }
}
