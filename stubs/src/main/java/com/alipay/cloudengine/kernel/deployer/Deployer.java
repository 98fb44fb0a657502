/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.deployer;

import com.alipay.cloudengine.kernel.deployer.core.Assembly;
import com.alipay.cloudengine.kernel.osgi.EquinoxUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiFrameworkUtils;
import com.alipay.cloudengine.kernel.osgi.OsgiServiceHolder;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifactFactory;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;
import com.alipay.cloudengine.kernel.spi.pipeline.Pipeline;
import org.osgi.framework.BundleContext;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deploys an artifact through the artifact factory and the assembly registered for its suffix,
 * and undeploys what it deployed, last first.
 */
public class Deployer {
    private final BundleContext         context;
    private final List<InstallArtifact> deployed  = new ArrayList<InstallArtifact>();
    /** One pipeline per assembly: its stages see every application deployed through it. */
    private final Map<Assembly, Pipeline> pipelines = new HashMap<Assembly, Pipeline>();

    public Deployer(BundleContext context) {
        this.context = context;
    }

    public InstallArtifact deploy(File location) throws DeploymentException {
        String name = location.getName();
        String suffix = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        InstallArtifactFactory factory = null;
        for (OsgiServiceHolder<InstallArtifactFactory> holder : OsgiFrameworkUtils.getServices(context,
            InstallArtifactFactory.class)) {
            if (suffix.equals(holder.getService().supportArtifactSuffix())) {
                factory = holder.getService();
            }
        }
        Assembly assembly = null;
        for (OsgiServiceHolder<Assembly> holder : OsgiFrameworkUtils.getServices(context,
            Assembly.class)) {
            if (suffix.equals(holder.getService().supportArtifactSuffix())) {
                assembly = holder.getService();
            }
        }
        if (factory == null || assembly == null) {
            throw new DeploymentException("No deployer for ." + suffix + " artifacts: " + location);
        }
        InstallArtifact artifact = factory.createInstallArtifact(location);
        Pipeline pipeline;
        synchronized (pipelines) {
            pipeline = pipelines.get(assembly);
            if (pipeline == null) {
                pipeline = new Pipeline();
                assembly.addDeploymentStages(pipeline);
                pipelines.put(assembly, pipeline);
            }
        }
        pipeline.process(artifact);
        synchronized (deployed) {
            deployed.add(artifact);
        }
        return artifact;
    }

    public void undeploy(InstallArtifact artifact) throws DeploymentException {
        synchronized (deployed) {
            deployed.remove(artifact);
        }
        artifact.stop();
        artifact.uninstall();
        EquinoxUtils.release(artifact.getBundle());
    }

    public List<InstallArtifact> getDeployed() {
        synchronized (deployed) {
            return new ArrayList<InstallArtifact>(deployed);
        }
    }

    public void undeployAll() {
        List<InstallArtifact> all = getDeployed();
        for (int i = all.size() - 1; i >= 0; i--) {
            try {
                undeploy(all.get(i));
            } catch (Exception e) {
                System.err.println("Undeploy " + all.get(i).getName() + " failed: " + e);
            }
        }
    }
}
