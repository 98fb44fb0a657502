/*
 * Registers four batch beans in Spring Boot when the batch callback class is on the classpath;
 * each factory method runs only if the context has no bean of its return type yet, so an
 * application can replace any one with its own definition.
 */
package com.alipay.sofa.boot.autoconfigure.batch;

import com.alipay.sofa.batch.healthcheck.BatchHealthChecker;
import com.alipay.sofa.batch.spring.BatchClientInitializer;
import com.alipay.sofa.batch.spring.BatchContextCloseListener;
import com.alipay.sofa.batch.spring.BatchHealthCheckAfterCallback;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The whole class depends on this one class check, so when it fails none of the four beans below
 * are created.
 */
@Configuration
@ConditionalOnClass({ BatchHealthCheckAfterCallback.class })
public class EnterpriseBatchAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public BatchHealthCheckAfterCallback batchHealthCheckAfterCallback() {
        return new BatchHealthCheckAfterCallback();
    }

    @Bean
    @ConditionalOnMissingBean
    public BatchHealthChecker batchHealthChecker() {
        return new BatchHealthChecker();
    }

    @Bean
    @ConditionalOnMissingBean
    public BatchClientInitializer batchClientInitializer() {
        return new BatchClientInitializer();
    }

    @Bean
    @ConditionalOnMissingBean
    public BatchContextCloseListener batchContextCloseListener() {
        return new BatchContextCloseListener();
    }
}
