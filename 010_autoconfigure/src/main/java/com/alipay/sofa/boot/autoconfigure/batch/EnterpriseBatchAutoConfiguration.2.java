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
 * Loaded only when BatchHealthCheckAfterCallback is on the classpath. Each bean below is matched
 * by its return type, so an application bean of the same type replaces just that one.
 */
@Configuration
@ConditionalOnClass(BatchHealthCheckAfterCallback.class)
public class EnterpriseBatchAutoConfiguration {
    /**
     * A user-defined BatchHealthCheckAfterCallback bean suppresses this one.
     */
    @ConditionalOnMissingBean
    @Bean
    public BatchHealthCheckAfterCallback batchHealthCheckAfterCallback() {
        return new BatchHealthCheckAfterCallback();
    }

    @ConditionalOnMissingBean
    @Bean
    public BatchHealthChecker batchHealthChecker() {
        return new BatchHealthChecker();
    }

    @ConditionalOnMissingBean
    @Bean
    public BatchClientInitializer batchClientInitializer() {
        return new BatchClientInitializer();
    }

    @ConditionalOnMissingBean
    @Bean
    public BatchContextCloseListener batchContextCloseListener() {
        return new BatchContextCloseListener();
    }

}
