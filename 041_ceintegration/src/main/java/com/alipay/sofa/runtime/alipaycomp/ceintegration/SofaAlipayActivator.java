/*
 * Activator that builds the runtime's Guice injector from the shared integration module plus the
 * local one. It reads framework settings from a properties file bundled on its own class loader.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.ce.integration.guice.IntegrationModule;
import com.alipay.sofa.runtime.utils.GuiceBuilder;
import com.google.inject.Injector;
import com.google.inject.Module;

import java.io.InputStream;
import java.util.Map;

public class SofaAlipayActivator extends SofaActivator {
    @Override
    protected Injector createGuiceInjector() {
        // Both modules are bound into one injector, using this activator's class loader for class
        // lookup.
        return GuiceBuilder.build(getClass().getClassLoader(),
                new Module[]{new IntegrationModule(), new AlipayIntegrationModule()});
    }

    @Override
    protected Map<String, String> loadSofaFrameworkConfig() {
        // The path is resolved from the class loader root, and getResourceAsStream gives null if
        // the file is absent.
        InputStream inputStream = this.getClass().getClassLoader()
                .getResourceAsStream("config/alipay/sofa-framework.properties");
        return loadConfig(inputStream);
    }

}
