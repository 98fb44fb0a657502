/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import com.alipay.cloudengine.kernel.spi.core.DeploymentException;

import java.io.File;

public interface InstallArtifactFactory {
    InstallArtifact createInstallArtifact(File location) throws DeploymentException;

    void updateStagingArea(File sourceLocation, ArtifactIdentity identity) throws DeploymentException;

    String getPluginDeployerName();

    String supportArtifactSuffix();
}
