/*
 * Starts a non-web Spring Boot context, prints the sofa-boot.version property, a greeting built
 * from injected configuration, and each bean whose type lies in certain com.alipay packages, then
 * closes the context. Greeter receives configuration two ways: a field annotated with AppConfig
 * and the AppConfigurationAware setter.
 */
package com.alipay.sofa.example.boot;

import com.alipay.sofa.runtime.api.annotation.AppConfig;
import com.alipay.sofa.runtime.api.aware.AppConfigurationAware;
import com.alipay.sofa.runtime.api.component.AppConfiguration;

import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

/**
 * The Spring Boot path: a Boot application that the project's spring.factories and
 * auto-configurations join (version properties, initializer, app-config injection, enterprise
 * auto-configurations). Arguments are Boot settings, e.g. --com.alipay.sofa.tracer.reporter=dst.
 */
@SpringBootApplication
public class BootExample {

    public static class Greeter implements AppConfigurationAware {
        /**
         * Filled from spring.application.name, which main sets as a system property before the
         * context starts.
         */
        @AppConfig("spring.application.name")
        private String           appName;

        private AppConfiguration appConfiguration;

        @Override
        public void setAppConfiguration(AppConfiguration appConfiguration) {
            this.appConfiguration = appConfiguration;
        }

        public String greet() {
            // run.mode falls back to default when it is not set; setAppConfiguration must have run
            // first, or this throws NullPointerException.
            return "app " + appName + ", run mode "
                   + appConfiguration.getPropertyValue("run.mode", "default");
        }
    }

    @Bean
    public Greeter greeter() {
        return new Greeter();
    }

    public static void main(String[] args) {
        // Set before run, so the environment already holds it when Greeter is injected.
        System.setProperty("spring.application.name", "boot-example");
        // try-with-resources closes the context on exit, even if a print throws.
        try (ConfigurableApplicationContext context = new SpringApplicationBuilder(
            BootExample.class).web(WebApplicationType.NONE).run(args)) {
            System.out.println("sofa-boot.version=["
                               + context.getEnvironment().getProperty("sofa-boot.version") + "]");
            System.out.println(context.getBean(Greeter.class).greet());
            for (String name : context.getBeanDefinitionNames()) {
                // getType can return null when a bean's type cannot be determined, hence the
                // check. The pattern takes com.alipay.boot or com.alipay.guardian, or
                // com.alipay.sofa followed by batch, scheduler, isle, security, tracer or
                // rpc.boot: com.alipay.sofa.tracer.X matches, com.alipay.sofa.runtime.X does not.
                if (context.getType(name) != null
                    && context.getType(name).getName().matches("com\\.alipay\\.(boot|guardian|sofa\\.(batch|scheduler|isle|security|tracer|rpc\\.boot))\\..*")) {
                    System.out.println("bean " + name + ": " + context.getType(name).getName());
                }
            }
        }
    }
}
