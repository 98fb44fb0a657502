/* Stand-in for the runtime core: module descriptors read from the application jars. */
package com.alipay.sofa.runtime.spi.deployment;

import java.util.Collections;
import java.util.List;

/** Which manifest headers name a module, its required modules and a web module. */
public class DeploymentDescriptorConfiguration {
    private final List<String> moduleNameIdentities;
    private final List<String> requireModuleIdentities;
    private final List<String> webModuleNameIdentities;

    public DeploymentDescriptorConfiguration(List<String> moduleNameIdentities,
                                             List<String> requireModuleIdentities,
                                             List<String> webModuleNameIdentities) {
        this.moduleNameIdentities = moduleNameIdentities;
        this.requireModuleIdentities = requireModuleIdentities;
        this.webModuleNameIdentities = webModuleNameIdentities;
    }

    public static DeploymentDescriptorConfiguration getDefault() {
        return new DeploymentDescriptorConfiguration(Collections.singletonList("Module-Name"),
            Collections.singletonList("Require-Module"), Collections.singletonList("Web-Module-Name"));
    }

    public List<String> getModuleNameIdentities() {
        return moduleNameIdentities;
    }

    public List<String> getRequireModuleIdentities() {
        return requireModuleIdentities;
    }

    public List<String> getWebModuleNameIdentities() {
        return webModuleNameIdentities;
    }
}
