/*
 * Exposes a GlobalSwitchResource bean when that class is on the classpath.
 */
package com.alipay.sofa.boot.autoconfigure.security;

import com.alipay.sofa.security.switcher.drm.GlobalSwitchResource;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnClass(value = { GlobalSwitchResource.class })
public class EnterpriseSecurityAutoConfiguration {

    // The bean is skipped if the context already holds a GlobalSwitchResource, so a custom
    // instance wins.
    @Bean
    @ConditionalOnMissingBean
    public GlobalSwitchResource globalSwitchResource() {
        return new GlobalSwitchResource();
    }
}
