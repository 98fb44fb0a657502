/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.plugin.manager.api;

import java.io.File;
import java.util.List;

public interface AcePluginManager {
    void installPlugins(List<File> pluginFiles, String symbolicName, String appName) throws Exception;
}
