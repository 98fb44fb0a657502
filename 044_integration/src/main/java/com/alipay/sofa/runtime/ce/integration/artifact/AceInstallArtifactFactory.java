/*
 * Creates install artifacts for deployed files, deriving each artifact's type from the file
 * extension, and reports the deployer name and artifact suffix it handles. The storage factory is
 * fetched once from the OSGi service registry in the constructor, and each artifact gets its own
 * storage from it.
 */
package com.alipay.sofa.runtime.ce.integration.artifact;

import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactIdentity;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorage;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorageFactory;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifactFactory;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;

import java.io.File;

import org.osgi.framework.BundleContext;
import org.osgi.framework.Version;

public class AceInstallArtifactFactory implements InstallArtifactFactory {

    private ArtifactStorageFactory artifactStorageFactory;

    public AceInstallArtifactFactory(BundleContext bundleContext) {
        // Looked up at construction, so the ArtifactStorageFactory service must already be
        // registered when this factory is built.
        artifactStorageFactory = (ArtifactStorageFactory) OsgiFrameworkUtils.getService(
            bundleContext, ArtifactStorageFactory.class).getService();
    }

    public InstallArtifact createInstallArtifact(File location) throws DeploymentException {
        // The type is the lowercased text after the last dot, so app.ACE gives ace; a name with no
        // dot yields the whole name, because lastIndexOf returns -1.
        String type = location.getName().substring(location.getName().lastIndexOf(".") + 1)
            .toLowerCase();

        // Every artifact gets the fixed version 1.0.0 and the scope name single, and its name is
        // the full file name including the extension.
        ArtifactIdentity artifactIdentity = new ArtifactIdentity(type, location.getName(),
            new Version("1.0.0"), "single");
        ArtifactStorage artifactStorage = artifactStorageFactory.create(location,
            artifactIdentity);
        return new AceInstallArtifact(artifactIdentity, artifactStorage);
    }

    public void updateStagingArea(File sourceLocation, ArtifactIdentity identity)
                                                                                 throws DeploymentException {
        // Always throws, so staging areas cannot be updated through this factory.
        throw new UnsupportedOperationException(
            "Updating an ACE project has not yet supported.");
    }

    public String getPluginDeployerName() {
        return "com.alipay.sofa.runtime";
    }

    public String supportArtifactSuffix() {
        return "ace";
    }

}
