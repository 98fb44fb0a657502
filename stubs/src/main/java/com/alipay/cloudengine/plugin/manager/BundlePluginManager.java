/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.plugin.manager;

import com.alipay.cloudengine.plugin.manager.api.AcePluginManager;
import com.alipay.cloudengine.plugin.manager.api.ArtifactDescriptor;
import com.alipay.cloudengine.plugin.manager.api.PluginManager;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Installs and starts an application's plug-in directories as bundles and lists the installed plug-ins. */
public class BundlePluginManager implements AcePluginManager, PluginManager {
    private final BundleContext       context;
    private final List<ArtifactDescriptor> installed = new ArrayList<ArtifactDescriptor>();

    public BundlePluginManager(BundleContext context) {
        this.context = context;
    }

    @Override
    public void installPlugins(List<File> pluginFiles, String symbolicName, String appName)
                                                                                           throws BundleException {
        for (File file : pluginFiles) {
            Bundle bundle = context.installBundle("reference:" + file.toURI());
            bundle.start();
            addInstalled(bundle);
        }
    }

    /** Records a plug-in bundle the host started itself. */
    public synchronized void addInstalled(final Bundle bundle) {
        installed.add(new ArtifactDescriptor() {
            @Override
            public String getName() {
                return bundle.getSymbolicName();
            }

            @Override
            public String getVersion() {
                return bundle.getVersion().toString();
            }
        });
    }

    @Override
    public synchronized List<ArtifactDescriptor> getInstalledPlugins() {
        return new ArrayList<ArtifactDescriptor>(installed);
    }
}
