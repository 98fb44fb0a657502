/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import java.io.InputStream;
import java.io.OutputStream;

public interface ArtifactFSEntry {
    boolean exists();

    InputStream getInputStream();

    OutputStream getOutputStream();

    /** The file system of this entry alone: its file is the entry's file. */
    ArtifactFS getArtifactFS();
}
