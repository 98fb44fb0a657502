/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.plugin.manager.api;

import java.util.List;

public interface PluginManager {
    List<ArtifactDescriptor> getInstalledPlugins();
}
