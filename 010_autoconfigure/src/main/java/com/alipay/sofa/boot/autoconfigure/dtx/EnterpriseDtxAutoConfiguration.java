/*
 * Supplies a default DtxHealthChecker when that class is on the classpath and the
 * com.alipay.sofa.dtx.enabled property allows it.
 */
package com.alipay.sofa.boot.autoconfigure.dtx;

import com.alipay.boot.dtx.spring.healthcheck.DtxHealthChecker;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Because of matchIfMissing, the class is active when the property is unset, and a value other
 * than true, such as false, turns it off.
 */
@Configuration
@ConditionalOnClass(DtxHealthChecker.class)
@ConditionalOnProperty(name = "com.alipay.sofa.dtx.enabled", havingValue = "true", matchIfMissing = true)
public class EnterpriseDtxAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public DtxHealthChecker dtxHealthChecker() {
        return new DtxHealthChecker();
    }

}
