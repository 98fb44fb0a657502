package com.alipay.sofa.runtime.ce.integration;

import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;

/**
 * Tells whether a jar of the application is a module (with its own Spring context).
 */
public interface ModuleDeploymentValidator {
    boolean isModuleDeployment(DeploymentDescriptor deploymentDescriptor);
}
