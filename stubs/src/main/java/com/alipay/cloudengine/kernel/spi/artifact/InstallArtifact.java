/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.util.osgi.manifest.BundleManifest;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

public interface InstallArtifact {
    enum State {
        INITIAL, INSTALLING, INSTALLED, RESOLVING, RESOLVED, STARTING, ACTIVE, STOPPING, UNINSTALLING,
        UNINSTALLED
    }

    String getType();

    String getName();

    Version getVersion();

    String getScopeName();

    State getState();

    void uninstall() throws DeploymentException;

    boolean refresh() throws DeploymentException;

    ArtifactFS getArtifactFS();

    Object setProperty(String name, Object value);

    Object getProperty(String name);

    String getAppName();

    void setAppName(String appName);

    Bundle getBundle();

    void setBundle(Bundle bundle);

    BundleManifest getBundleManifest();

    void start() throws DeploymentException;

    void stop() throws DeploymentException;
}
