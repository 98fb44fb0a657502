/*
 * Registers six default-constructed beans when MqHealthChecker is on the classpath: a health
 * checker, an after-callback, a start model and three listeners. No bean here takes another as a
 * parameter, so they can be created in any order. Each method is guarded by
 * @ConditionalOnMissingBean on its own return type, so an application can replace any single bean
 * by declaring one of that type, and the rest still come from here.
 */
package com.alipay.sofa.boot.autoconfigure.dms;

import com.alipay.boot.dms.health.MqHealthCheckAfterCallback;
import com.alipay.boot.dms.health.MqHealthChecker;
import com.alipay.boot.dms.spring.listener.DmsApplicationContextClosedListener;
import com.alipay.boot.dms.spring.listener.DmsApplicationContextRefreshedListener;
import com.alipay.boot.dms.spring.listener.DmsLazyListener;
import com.alipay.boot.dms.spring.model.DmsStartModel;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Enterprise Configuration
 */
@Configuration
@ConditionalOnClass(MqHealthChecker.class)
public class EnterpriseDmsAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public MqHealthChecker mqHealthChecker() {
        return new MqHealthChecker();
    }

    @Bean
    @ConditionalOnMissingBean
    public MqHealthCheckAfterCallback mqHealthCheckAfterCallback() {
        return new MqHealthCheckAfterCallback();
    }

    @Bean
    @ConditionalOnMissingBean
    public DmsStartModel dmsStartModel() {
        return new DmsStartModel();
    }

    @Bean
    @ConditionalOnMissingBean
    public DmsLazyListener dmsLazyListener() {
        return new DmsLazyListener();
    }

    /**
     * Because the check is per type, a custom DmsApplicationContextClosedListener suppresses only
     * this method and not the refreshed listener below.
     */
    @Bean
    @ConditionalOnMissingBean
    public DmsApplicationContextClosedListener dmsApplicationContextClosedListener() {
        return new DmsApplicationContextClosedListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public DmsApplicationContextRefreshedListener dmsApplicationContextRefreshedListener() {
        return new DmsApplicationContextRefreshedListener();
    }
}
