/*
 * Registers a default-constructed DdcsApplicationContextRefreshedListener and DDCSHealthChecker
 * only when DdcsApplicationContextRefreshedListener is on the classpath, and skips each one if the
 * context already holds a bean of its type.
 */
package com.alipay.sofa.boot.autoconfigure.ddcs;

import com.alipay.boot.ddcs.spring.DDCSHealthChecker;
import com.alipay.boot.ddcs.spring.listener.DdcsApplicationContextRefreshedListener;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Enterprise Configuration
 *
 */
@Configuration
@ConditionalOnClass(DdcsApplicationContextRefreshedListener.class)
public class EnterpriseDdcsAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DdcsApplicationContextRefreshedListener ddcsApplicationContextRefreshedListener() {
        return new DdcsApplicationContextRefreshedListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public DDCSHealthChecker DDCSHealthChecker() {
        return new DDCSHealthChecker();
    }

}
