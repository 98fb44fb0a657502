package com.alipay.sofa.boot.autoconfigure.isle;

import com.alipay.sofa.isle.core.EnterpriseModelCreatingStage;
import com.alipay.sofa.isle.stage.ModelCreatingStage;

import org.springframework.boot.autoconfigure.AutoConfigureBefore;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.condition.SearchStrategy;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.AbstractApplicationContext;

/**
 * Enterprise Module Configuration
 * 
 */
@Configuration
@ConditionalOnClass(EnterpriseModelCreatingStage.class)
@AutoConfigureBefore(SofaModuleAutoConfiguration.class)
@ConditionalOnProperty(value = "com.alipay.sofa.boot.enable-isle", matchIfMissing = true)
public class EnterpriseSofaModuleAutoConfiguration {

    /**
     * SearchStrategy.CURRENT checks only this context for a ModelCreatingStage, so one in a parent
     * context does not suppress it. The enable-isle property has no havingValue: unset or any
     * value but "false" enables this class. It runs before SofaModuleAutoConfiguration.
     */
    @Bean
    @ConditionalOnMissingBean(value = ModelCreatingStage.class, search = SearchStrategy.CURRENT)
    public EnterpriseModelCreatingStage modelCreatingStage(ApplicationContext applicationContext) {
        // The cast requires an AbstractApplicationContext; any other context type throws
        // ClassCastException.
        return new EnterpriseModelCreatingStage((AbstractApplicationContext) applicationContext);
    }
}
