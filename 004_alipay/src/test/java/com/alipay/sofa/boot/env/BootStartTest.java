/*
 * Starts a minimal non-web Boot application in the shared environment and checks what the
 * spring.factories components leave behind: a named property source, empty version keys and the
 * zmode system property.
 */
package com.alipay.sofa.boot.env;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.ConfigurableEnvironment;

/**
 * A Boot application gets the version properties (environment customizer) and, in the shared
 * environment, zmode=false (initializer), both joined through spring.factories.
 */
public class BootStartTest {

    @Configuration
    static class App {
    }

    @Test
    public void bootStartsWithVersionPropertiesAndInitializer() {
        // Cleared first so that the assertion sees the value the initializer writes, not one left
        // over from an earlier test.
        System.clearProperty("zmode");
        // com.alipay.env=shared selects the shared environment, which is the case where zmode is
        // set to false.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(App.class)
            .web(WebApplicationType.NONE).properties("com.alipay.env=shared").run()) {
            ConfigurableEnvironment environment = context.getEnvironment();
            assertNotNull(environment.getPropertySources().get(
                "enterpriseSofaConfigurationProperties"));
            assertEquals("", environment.getProperty("sofa-boot.version"));
            assertEquals("", environment.getProperty("sofa-boot.formatted-version"));
            assertEquals("false", System.getProperty("zmode"));
        } finally {
            System.clearProperty("zmode");
        }
    }
}
