/* Stand-in for the Spring Boot runtime's environment helpers: a Spring Cloud bootstrap context is
   the one whose environment holds the "bootstrap" property source. */
package com.alipay.sofa.boot.util;

import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.Environment;

public class SofaBootEnvUtils {

    public static final String SPRING_CLOUD_BOOTSTRAP_PROPERTY_SOURCE = "bootstrap";

    public static boolean isSpringCloudBootstrapEnvironment(Environment environment) {
        return environment instanceof ConfigurableEnvironment
               && ((ConfigurableEnvironment) environment).getPropertySources().contains(
                   SPRING_CLOUD_BOOTSTRAP_PROPERTY_SOURCE);
    }
}
