/*
 * Counts a deployment as a module exactly when its descriptor's module name is non-null;
 * ApplicationRuntimeModel's fallback validator.
 */
package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;

public class DefaultModuleDeploymentValidator implements ModuleDeploymentValidator {

    public boolean isModuleDeployment(DeploymentDescriptor deploymentDescriptor) {
        return deploymentDescriptor.getModuleName() != null;
    }

}
