package com.alipay.sofa.boot.autoconfigure.rpc;

import com.alipay.sofa.rpc.boot.config.SofaBootRpcProperties;
import com.alipay.sofa.rpc.boot.container.RegistryConfigContainer;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Base RPC auto-configuration: the RPC settings and the registry settings that the enterprise
 * helpers are built with.
 */
@Configuration
@ConditionalOnClass(SofaBootRpcProperties.class)
@EnableConfigurationProperties(SofaBootRpcProperties.class)
public class SofaRpcAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public RegistryConfigContainer registryConfigContainer() {
        return new RegistryConfigContainer();
    }
}
