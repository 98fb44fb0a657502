/*
 * Mutable holder with a no-argument constructor and one setter per field. Each of the four text
 * fields stays null until it is set, which is how a jar without Maven coordinates is represented.
 */
package com.alipay.sofa.runtime.ce.integration.metrics.pojo;

/**
 * A jar of the application class path with its Maven coordinates, when it has them.
 */
public class GAV {
    private String file;
    private String groupId;
    private String artifactId;
    private String version;

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getGroupId() {
        return groupId;
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
