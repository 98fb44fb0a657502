/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import java.io.File;

public interface ArtifactStorageFactory {
    ArtifactStorage create(File location, ArtifactIdentity identity);
}
