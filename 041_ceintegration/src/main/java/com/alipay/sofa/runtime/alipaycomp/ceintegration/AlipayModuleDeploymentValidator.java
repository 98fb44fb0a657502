/*
 * Treats a deployment with a symbolic name as a module only when it also has a deployment
 * fragment; without a symbolic name, the default validator decides.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.DefaultModuleDeploymentValidator;
import com.alipay.sofa.runtime.spi.deployment.DeploymentDescriptor;

public class AlipayModuleDeploymentValidator extends DefaultModuleDeploymentValidator {

    @Override
    public boolean isModuleDeployment(DeploymentDescriptor deploymentDescriptor) {
        if (deploymentDescriptor.getSymbolicName() != null) {
            return deploymentDescriptor.getDeploymentFragment() != null;
        }
        return super.isModuleDeployment(deploymentDescriptor);
    }
}
