/*
 * Wires a limit-based interception chain. One LimitGuardianFactory feeds a LimitInterceptEngine,
 * which becomes the only engine given to a GuardianInterceptor, which a GuardianExtendInterceptor
 * in turn wraps. The same factory is also handed, with the application environment, to a
 * GuardianDrm that is initialised after wiring. Spring resolves the chain through method
 * parameters, so the order in which the methods are declared does not matter. A bean of any of
 * these types that the application defines replaces the default here and is injected into the
 * others instead.
 */
package com.alipay.sofa.boot.autoconfigure.guardian;

import com.alipay.guardian.client.impl.GuardianInterceptor;
import com.alipay.guardian.client.rule.GuardianFactory;
import com.alipay.guardian.client.sofalite.GuardianExtendInterceptor;
import com.alipay.guardian.client.sofalite.drm.GuardianDrm;
import com.alipay.guardian.client.sofalite.limit.LimitGuardianFactory;
import com.alipay.guardian.client.sofalite.limit.LimitInterceptEngine;
import com.alipay.guardian.client.spi.InterceptEngine;
import com.google.common.collect.Lists;

import java.util.List;

import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Enterprise Configuration
 *
 */
@Configuration
@ConditionalOnClass(LimitGuardianFactory.class)
public class EnterpriseGuardianAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public LimitGuardianFactory limitGuardianFactory() {
        return new LimitGuardianFactory();
    }

    @Bean
    @ConditionalOnMissingBean
    public LimitInterceptEngine limitInterceptEngine(LimitGuardianFactory limitGuardianFactory) {
        LimitInterceptEngine limitInterceptEngine = new LimitInterceptEngine();
        limitInterceptEngine.setLimitGuardianFactory(limitGuardianFactory);
        return limitInterceptEngine;
    }

    @Bean
    @ConditionalOnMissingBean
    public GuardianExtendInterceptor guardianExtendInterceptor(GuardianInterceptor guardianInterceptor) {
        GuardianExtendInterceptor guardianExtendInterceptor = new GuardianExtendInterceptor();
        guardianExtendInterceptor.setGuardianInterceptor(guardianInterceptor);
        return guardianExtendInterceptor;
    }

    @Bean
    @ConditionalOnMissingBean
    public GuardianInterceptor guardianInterceptor(LimitInterceptEngine limitInterceptEngine) {
        GuardianInterceptor guardianInterceptor = new GuardianInterceptor();
        // The new mutable list handed to the interceptor holds only the limit engine.
        List<InterceptEngine> interceptEngineList = Lists.newArrayList();
        interceptEngineList.add(limitInterceptEngine);
        guardianInterceptor.setInterceptEngineList(interceptEngineList);
        return guardianInterceptor;
    }

    /**
     * Spring calls init() after the environment and rule factories are set, so GuardianDrm sees
     * both; if no init method exists, bean creation fails.
     */
    @Bean(initMethod = "init")
    @ConditionalOnMissingBean
    public GuardianDrm guardianDrm(LimitGuardianFactory limitGuardianFactory,
                                   ApplicationContext applicationContext) {
        GuardianDrm guardianDrm = new GuardianDrm();
        guardianDrm.setEnvironment(applicationContext.getEnvironment());
        List<GuardianFactory> ruleFactories = Lists.newArrayList();
        ruleFactories.add(limitGuardianFactory);
        guardianDrm.setRuleFactories(ruleFactories);
        return guardianDrm;
    }

}
