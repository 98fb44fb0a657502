/*
 * Supplies the ModelCreatingStage bean as an EnterpriseModelCreatingStage when that class is
 * present and the isle switch is on, and is ordered ahead of SofaModuleAutoConfiguration.
 */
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

@Configuration
@ConditionalOnClass({ EnterpriseModelCreatingStage.class })
@AutoConfigureBefore(SofaModuleAutoConfiguration.class)
@ConditionalOnProperty(value = "com.alipay.sofa.boot.enable-isle", matchIfMissing = true)
public class EnterpriseSofaModuleAutoConfiguration {
    @Bean
    @ConditionalOnMissingBean(value = ModelCreatingStage.class, search = SearchStrategy.CURRENT)
    public EnterpriseModelCreatingStage modelCreatingStage(ApplicationContext applicationContext) {
        // The cast throws ClassCastException if the injected context is not an
        // AbstractApplicationContext.
        return new EnterpriseModelCreatingStage(
            (AbstractApplicationContext) applicationContext);
    }

}
