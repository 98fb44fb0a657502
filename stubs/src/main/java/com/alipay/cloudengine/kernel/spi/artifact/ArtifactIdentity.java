/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.artifact;

import org.osgi.framework.Version;

public class ArtifactIdentity {
    private final String  type;
    private final String  name;
    private final Version version;
    private final String  scopeName;

    public ArtifactIdentity(String type, String name, Version version, String scopeName) {
        this.type = type;
        this.name = name;
        this.version = version;
        this.scopeName = scopeName;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public Version getVersion() {
        return version;
    }

    public String getScopeName() {
        return scopeName;
    }

    @Override
    public String toString() {
        return type + ":" + name + ":" + version;
    }
}
