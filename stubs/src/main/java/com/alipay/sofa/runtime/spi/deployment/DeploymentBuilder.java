/* Stand-in for the runtime core: module descriptors read from the application jars. */
package com.alipay.sofa.runtime.spi.deployment;

import java.io.File;
import java.io.IOException;

public class DeploymentBuilder {
    public static DeploymentDescriptor build(File file, DeploymentDescriptorConfiguration configuration) {
        try {
            return new JarDeploymentDescriptor(file, configuration);
        } catch (IOException e) {
            throw new IllegalStateException("can not read " + file, e);
        }
    }
}
