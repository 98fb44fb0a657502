/*
 * Picks the module deployment validator. When the moduleDeploymentValidator framework setting
 * names a class, that class is loaded through the given class loader and built with its
 * no-argument constructor. With no configuration or a blank setting, the default validator is
 * used.
 */
package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.component.SofaFrameworkConfiguration;

/**
 * The validator named by the framework setting "moduleDeploymentValidator", else the default one.
 */
public class ModuleDeploymentValidatorFactory {
    public static final String               VALIDATOR_KEY = "moduleDeploymentValidator";

    private final SofaFrameworkConfiguration configuration;
    private final ClassLoader                classLoader;

    public ModuleDeploymentValidatorFactory(SofaFrameworkConfiguration configuration,
                                            ClassLoader classLoader) {
        this.configuration = configuration;
        this.classLoader = classLoader;
    }

    public ModuleDeploymentValidator getModuleDeploymentValidator() {
        // A null configuration is treated like an unset key.
        String className = configuration == null ? null : configuration.getConfig(VALIDATOR_KEY);
        // An empty or whitespace-only name also falls back to the default.
        if (className == null || className.trim().isEmpty()) {
            return new DefaultModuleDeploymentValidator();
        }
        try {
            // The trimmed name must denote a class with a no-argument constructor that implements
            // ModuleDeploymentValidator.
            return (ModuleDeploymentValidator) classLoader.loadClass(className.trim())
                .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // Any failure, including a class that does not implement the interface, becomes an
            // IllegalStateException naming the untrimmed class name.
            throw new IllegalStateException("can not create module deployment validator "
                                            + className, e);
        }
    }
}
