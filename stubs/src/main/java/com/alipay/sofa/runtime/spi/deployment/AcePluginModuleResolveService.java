/* Stand-in for the runtime core: module descriptors read from the application jars. */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;
import java.util.List;

/** A plug-in's modules added to an application deployed from the given directory. */
public interface AcePluginModuleResolveService {
    List<DeploymentDescriptor> resolveModules(File appDir, DeploymentDescriptorConfiguration configuration);
}
