/*
 * Adds a property source holding sofa-boot.version and sofa-boot.formatted-version, both derived
 * from the Implementation-Version of this class's package. postProcessEnvironment returns early
 * when a source with the same name already exists, so the source is added only once. It is
 * appended last, so any other source that defines the same keys takes precedence.
 */
package com.alipay.sofa.boot.env;

import java.util.Properties;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.env.EnvironmentPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.core.env.ConfigurableEnvironment;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.util.StringUtils;

/**
 * the enterprise environment customizer, set the environment for some parameter:
 * sofa boot version
 *
 */
@Order(Ordered.LOWEST_PRECEDENCE - 150)
public class EnterpriseEnvironmentCustomizer implements EnvironmentPostProcessor {

    private final static String SOFA_ENTERPRISE_DEFAULT_PROPERTY_SOURCE = "enterpriseSofaConfigurationProperties";

    @Override
    public void postProcessEnvironment(ConfigurableEnvironment environment,
                                       SpringApplication application) {
        if (environment.getPropertySources().get(SOFA_ENTERPRISE_DEFAULT_PROPERTY_SOURCE) != null) {
            return;
        }

        // configure sofa boot version
        Properties defaultAlipayConfiguration = getSofaBootEnterpriseVersionProperties();
        PropertiesPropertySource propertySource = new PropertiesPropertySource(
            SOFA_ENTERPRISE_DEFAULT_PROPERTY_SOURCE, defaultAlipayConfiguration);
        environment.getPropertySources().addLast(propertySource);
    }

    protected Properties getSofaBootEnterpriseVersionProperties() {
        Properties properties = new Properties();

        String sofaBootVersion = getSofaBootEnterpriseVersion();
        // A null version becomes an empty string, because Properties.setProperty would throw on a
        // null value.
        sofaBootVersion = StringUtils.isEmpty(sofaBootVersion) ? "" : sofaBootVersion;

        // Example: version 3.1.0 gives " (v3.1.0)" with a leading space, while an empty version
        // gives an empty formatted string.
        String sofaBootFormattedVersion = sofaBootVersion.isEmpty() ? "" : String.format(" (v%s)",
            sofaBootVersion);

        properties.setProperty("sofa-boot.version", sofaBootVersion);
        properties.setProperty("sofa-boot.formatted-version",
                sofaBootFormattedVersion);

        return properties;
    }

    /**
     * Subclasses can override this to supply the version another way; it returns null when the
     * manifest has no Implementation-Version.
     */
    protected String getSofaBootEnterpriseVersion() {
        return EnterpriseEnvironmentCustomizer.class.getPackage().getImplementationVersion();
    }
}
