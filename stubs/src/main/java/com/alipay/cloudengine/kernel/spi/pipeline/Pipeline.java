/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.spi.pipeline;

import com.alipay.cloudengine.kernel.spi.artifact.InstallArtifact;
import com.alipay.cloudengine.kernel.spi.core.DeploymentException;

import java.util.ArrayList;
import java.util.List;

/** Runs its stages in order; the first that fails stops the deploy. */
public class Pipeline implements PipelineStage {
    private final List<PipelineStage> stages = new ArrayList<PipelineStage>();

    public Pipeline appendStage(PipelineStage stage) {
        stages.add(stage);
        return this;
    }

    public List<PipelineStage> getStages() {
        return stages;
    }

    @Override
    public void process(InstallArtifact installArtifact) throws DeploymentException {
        for (PipelineStage stage : stages) {
            try {
                stage.process(installArtifact);
            } catch (DeploymentException e) {
                throw e;
            } catch (RuntimeException e) {
                throw new DeploymentException(stage.getClass().getSimpleName() + " of "
                                              + installArtifact.getName() + " failed: " + e, e);
            }
        }
    }
}
