/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.deployer.core;

import com.alipay.cloudengine.kernel.spi.pipeline.Pipeline;
import org.osgi.framework.BundleContext;

/** A plug-in's deploy pipeline for one kind of artifact. */
public abstract class Assembly {
    protected final BundleContext context;

    public Assembly(BundleContext context) {
        this.context = context;
    }

    public abstract void addDeploymentStages(Pipeline pipeline);

    public abstract String supportArtifactSuffix();

    public abstract String getPluginDeployerName();
}
