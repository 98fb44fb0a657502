/*
 * Concrete artifact whose start and stop drive the bundle with the bundle's class loader set as
 * the thread context loader, then restore the caller's loader in finally blocks. stop first shuts
 * down and removes the app's runtime manager, which it finds by app name, and only after that
 * stops the bundle.
 */
package com.alipay.sofa.runtime.ce.integration.artifact;

import com.alipay.cloudengine.kernel.spi.artifact.ArtifactIdentity;
import com.alipay.cloudengine.kernel.spi.artifact.ArtifactStorage;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.sofa.runtime.spi.SofaFrameworkHolder;
import com.alipay.sofa.runtime.spi.component.SofaRuntimeManager;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleException;

public class AceInstallArtifact extends AbstractInstallArtifact {

    public AceInstallArtifact(ArtifactIdentity identity, ArtifactStorage artifactStorage) {
        super(identity, artifactStorage);
    }

    @Override
    public void start() throws DeploymentException {
        pushThreadContextClassLoader();
        try {
            // Skipped for a null bundle or for one that is already ACTIVE or STARTING, so calling
            // start again does nothing.
            if (bundleNeedsStarting(bundle)) {
                try {
                    // START_TRANSIENT starts the bundle without recording it as persistently
                    // started.
                    bundle.start(Bundle.START_TRANSIENT);
                } catch (BundleException e) {
                    throw new DeploymentException("start bundle got error", e);
                }
            }
        } finally {
            popThreadContextClassLoader();
        }
    }

    public void stop() throws DeploymentException {
        pushThreadContextClassLoader();
        try {
            SofaRuntimeManager sofaRuntimeManager = SofaFrameworkHolder.sofaFramework
                .getSofaRuntimeManager(getAppName());
            try {
                // Any failure here is rethrown unchecked, which skips both the manager removal and
                // the bundle stop; the finally block still pops the loader.
                sofaRuntimeManager.shutdown();
            } catch (Throwable e) {
                throw new RuntimeException("Failed to stop SofaRuntime of app " + getAppName(), e);
            }
            SofaFrameworkHolder.sofaFramework.removeSofaRuntimeManager(getAppName());

            try {
                bundle.stop();
            } catch (BundleException e) {
                throw new DeploymentException("Stop bundle get error", e);
            }
        } finally {
            popThreadContextClassLoader();
        }
    }

    /**
     * Returns true for every other state, such as INSTALLED, RESOLVED or STOPPING.
     */
    private static boolean bundleNeedsStarting(Bundle bundle) {
        if (bundle == null) {
            return false;
        }

        int bundleState = bundle.getState();
        if (bundleState == Bundle.ACTIVE || bundleState == Bundle.STARTING) {
            // bundle is being started or is active
            return false;
        }

        return true;
    }
}
