/*
 * Supplies enterprise replacements for SOFA RPC beans. Several methods declare a base RPC type but
 * return an enterprise subclass, and the rest add enterprise-only listeners and configurators.
 * Ordering before SofaRpcAutoConfiguration registers these definitions first, so a missing-bean
 * check on the same type there finds them already present. Each bean is skipped when the
 * application already defines one of its return type. A nested class adds a Web MVC interceptor
 * configuration only when a property opts in.
 */
package com.alipay.sofa.boot.autoconfigure.rpc;

import com.alipay.boot.sofarpc.adapter.helper.EnterpriseConsumerConfigHelper;
import com.alipay.boot.sofarpc.adapter.helper.EnterpriseProviderConfigHelper;
import com.alipay.boot.sofarpc.config.DsrConfigurator;
import com.alipay.boot.sofarpc.config.GatewayConfigurator;
import com.alipay.boot.sofarpc.spring.listener.EnterpriseSofaBootRpcStartListener;
import com.alipay.boot.sofarpc.spring.listener.RpcApplicationContextClosedListener;
import com.alipay.boot.sofarpc.spring.listener.RpcThreadPoolListener;
import com.alipay.boot.sofarpc.spring.listener.RpcTransmitListener;
import com.alipay.boot.sofarpc.spring.mvc.WebMvcInterceptorConfig;
import com.alipay.sofa.rpc.boot.config.MeshConfigurator;
import com.alipay.sofa.rpc.boot.config.SofaBootRpcProperties;
import com.alipay.sofa.rpc.boot.container.RegistryConfigContainer;
import com.alipay.sofa.rpc.boot.context.ApplicationContextClosedListener;
import com.alipay.sofa.rpc.boot.context.SofaBootRpcStartListener;
import com.alipay.sofa.rpc.boot.runtime.adapter.helper.ConsumerConfigHelper;
import com.alipay.sofa.rpc.boot.runtime.adapter.helper.ProviderConfigHelper;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Lazy;
import org.springframework.web.servlet.HandlerInterceptor;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Enterprise Configuration
 *
 */
@Configuration
@ConditionalOnClass(EnterpriseSofaBootRpcStartListener.class)
@AutoConfigureBefore({ SofaRpcAutoConfiguration.class })
public class EnterpriseSofaRpcAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean
    public SofaBootRpcStartListener sofaBootRpcStartListener() {
        return new EnterpriseSofaBootRpcStartListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public RpcThreadPoolListener rpcThreadPoolListener() {
        return new RpcThreadPoolListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public RpcTransmitListener rpcTransmitListener() {
        return new RpcTransmitListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public DsrConfigurator dsrConfigurator() {
        return new DsrConfigurator();
    }

    @Bean
    @ConditionalOnMissingBean
    public GatewayConfigurator gatewayConfigurator() {
        return new GatewayConfigurator();
    }

    @Bean
    @ConditionalOnMissingBean
    public MeshConfigurator meshConfigurator() {
        return new MeshConfigurator();
    }

    @Bean
    @ConditionalOnMissingBean
    public ApplicationContextClosedListener applicationContextClosedListener() {
        return new RpcApplicationContextClosedListener();
    }

    @Bean
    @ConditionalOnMissingBean
    public ConsumerConfigHelper consumerConfigHelper(SofaBootRpcProperties sofaBootRpcProperties,
                                                     @Lazy RegistryConfigContainer registryConfigContainer,
                                                     @Value("${spring.application.name}") String appName) {
        return new EnterpriseConsumerConfigHelper(sofaBootRpcProperties, registryConfigContainer,
            appName);
    }

    @Bean
    @ConditionalOnMissingBean
    public ProviderConfigHelper providerConfigHelper() {
        return new EnterpriseProviderConfigHelper();
    }

    // Processed as a member class of the outer configuration. With no matchIfMissing, an absent
    // com.alipay.sofa.rpc.mvcRemoveRpcContext leaves it off, and setting it to true turns it on.
    // The added class checks keep it off in applications without Spring MVC.
    @ConditionalOnClass({ EnterpriseSofaBootRpcStartListener.class, HandlerInterceptor.class,
                         WebMvcConfigurer.class })
    @ConditionalOnProperty(prefix = "com.alipay.sofa.rpc", name = "mvcRemoveRpcContext", havingValue = "true")
    @AutoConfigureBefore({ SofaRpcAutoConfiguration.class })
    public static class EnterpriseSofaRpcMvcAutoConfiguration {

        @Bean
        @ConditionalOnMissingBean
        public WebMvcInterceptorConfig webMvcInterceptorConfig() {
            return new WebMvcInterceptorConfig();
        }
    }

}
