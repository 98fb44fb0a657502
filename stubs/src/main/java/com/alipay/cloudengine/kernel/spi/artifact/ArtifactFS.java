/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import java.io.File;

public interface ArtifactFS {
    File getFile();

    ArtifactFSEntry getEntry(String name);
}
