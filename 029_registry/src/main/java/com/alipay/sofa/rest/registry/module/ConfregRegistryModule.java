/*
 * Selects ConfregRegistryService as the RegistryService implementation for the shared registry
 * bindings, and logs when Guice configures the module.
 */
package com.alipay.sofa.rest.registry.module;

import com.alipay.sofa.rest.registry.adapter.RegistryService;
import com.alipay.sofa.rest.registry.core.ClusterEngine;
import com.alipay.sofa.rest.registry.entry.ConfregRegistryService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfregRegistryModule extends AbstractRegistryModule {
    /**
     * Logs under the ClusterEngine category, so this message appears with that engine's output.
     */
    private static final Logger logger = LoggerFactory.getLogger(ClusterEngine.class);

    @Override
    protected Class<? extends RegistryService> getRegistryServiceClass() {
        logger.info("ConfregRegistryModule the implemention of ClusterModule are found");
        return ConfregRegistryService.class;
    }
}
