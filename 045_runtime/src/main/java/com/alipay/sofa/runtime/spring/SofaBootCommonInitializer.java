/*
 * Sets the system property zmode to false when the environment property com.alipay.env is exactly
 * shared and zmode has no text yet. Spring Cloud bootstrap contexts are skipped.
 */
package com.alipay.sofa.runtime.spring;

import com.alipay.sofa.boot.util.SofaBootEnvUtils;
import com.alipay.sofa.boot.util.StringUtils;

import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.Ordered;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * non cloud environment configuration
 *
 */
public class SofaBootCommonInitializer implements ApplicationContextInitializer, Ordered {
    private static final String TELNONOR_ENV_KEY = "com.alipay.env";
    private static final String ENV_SHARED_VALUE = "shared";

    @Override
    public void initialize(ConfigurableApplicationContext applicationContext) {
        ConfigurableEnvironment environment = applicationContext.getEnvironment();
        // Returning here leaves zmode untouched for a Spring Cloud bootstrap context.
        if (SofaBootEnvUtils.isSpringCloudBootstrapEnvironment(environment)) {
            return;
        }

        String middlewareEnv = environment.getProperty(TELNONOR_ENV_KEY);
        if (StringUtils.hasText(middlewareEnv) && ENV_SHARED_VALUE.equals(middlewareEnv)) {
            // An existing zmode with text is kept. Only a missing or blank value becomes false.
            if (!StringUtils.hasText(System.getProperty("zmode"))) {
                System.setProperty("zmode", "false");
            }
        }
    }

    @Override
    public int getOrder() {
        // Lower values run earlier, so this runs before initializers ordered above 50.
        return 50;
    }
}
