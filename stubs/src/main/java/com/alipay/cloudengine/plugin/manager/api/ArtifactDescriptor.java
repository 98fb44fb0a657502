/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.plugin.manager.api;

public interface ArtifactDescriptor {
    String getName();

    String getVersion();
}
