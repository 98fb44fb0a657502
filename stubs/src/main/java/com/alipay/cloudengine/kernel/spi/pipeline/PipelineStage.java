/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.pipeline;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;

import java.text.SimpleDateFormat;

public interface PipelineStage {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss,SSS");

    void process(InstallArtifact installArtifact) throws DeploymentException;
}
