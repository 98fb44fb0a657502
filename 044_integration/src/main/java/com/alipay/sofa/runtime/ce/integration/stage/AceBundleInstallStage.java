/*
 * Installs the unpacked ace artifact as an OSGi bundle through the plugin bundle context held by
 * SofaActivator. It then attaches the resulting Bundle to the artifact, so later stages such as
 * the class-loader lookup in AppConfigurationProcessStage can reach it.
 */
package com.alipay.sofa.runtime.ce.integration.stage;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.PipelineStage;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.ce.integration.artifact.AbstractInstallArtifact;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.net.MalformedURLException;
import java.net.URI;

import org.eclipse.osgi.framework.internal.core.ReferenceInputStream;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class AceBundleInstallStage implements PipelineStage {

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AceBundleInstallStage Start +++++++++++++++++");
        // The artifact file's URI serves twice: its string form is the bundle location, and its
        // URL is the source of the bundle content.
        URI location = installArtifact.getArtifactFS().getFile()
            .toURI();
        Bundle bundle;
        try {
            // Install failures and URL conversion failures are both wrapped in
            // DeploymentException, so the pipeline sees one failure type. The cast below requires
            // the artifact to be an AbstractInstallArtifact.
            bundle = SofaActivator.sofaPluginBundleContext.installBundle(location.toString(),
                new ReferenceInputStream(location.toURL()));
            ((AbstractInstallArtifact) installArtifact).setBundle(bundle);
        } catch (BundleException e) {
            throw new DeploymentException("Unable to install ace bundle", e);
        } catch (MalformedURLException e) {
            throw new DeploymentException("Unable to install ace bundle", e);
        }

        SofaLogger.DEFAULT_LOG.info("++++++++++++++++++ " + installArtifact.getAppName()
                + " AceBundleInstallStage End +++++++++++++++++");
    }
}
