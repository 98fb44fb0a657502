/*
 * Registers four scheduler beans (health check callback, health checker, client initializer and
 * context close listener), but only when SchedulerHealthCheckAfterCallback is on the classpath.
 * Each bean is built with its no-argument constructor and is independent of the others.
 */
package com.alipay.sofa.boot.autoconfigure.scheduler;

import com.alipay.sofa.scheduler.healthcheck.SchedulerHealthChecker;
import com.alipay.sofa.scheduler.spring.SchedulerClientInitializer;
import com.alipay.sofa.scheduler.spring.SchedulerContextCloseListener;
import com.alipay.sofa.scheduler.spring.SchedulerHealthCheckAfterCallback;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * auto configure for schedulerHealthCheckAfterCallback + schedulerHealthChecker + schedulerClientInitializer + schedulerContextCloseListener
 */
@Configuration
@ConditionalOnClass(value = { SchedulerHealthCheckAfterCallback.class })
public class EnterpriseSchedulerAutoConfiguration {

    // With no arguments, the missing-bean condition checks the method's return type, so an
    // application-defined SchedulerHealthCheckAfterCallback replaces this one.
    @Bean
    @ConditionalOnMissingBean
    public SchedulerHealthCheckAfterCallback schedulerHealthCheckAfterCallback() {
        return new SchedulerHealthCheckAfterCallback();
    }

    // This bean is skipped if any SchedulerHealthChecker bean already exists; the other three
    // beans are still created.
    @Bean
    @ConditionalOnMissingBean
    public SchedulerHealthChecker schedulerHealthChecker() {
        return new SchedulerHealthChecker();
    }

    // An application can replace this bean by defining its own SchedulerClientInitializer bean.
    @Bean
    @ConditionalOnMissingBean
    public SchedulerClientInitializer schedulerClientInitializer() {
        return new SchedulerClientInitializer();
    }

    // Likewise, an existing SchedulerContextCloseListener bean takes precedence over this default.
    @Bean
    @ConditionalOnMissingBean
    public SchedulerContextCloseListener schedulerContextCloseListener() {
        return new SchedulerContextCloseListener();
    }
}
