package com.alipay.sofa.dynamic.module.spi.pipeline;

import java.util.Iterator;

/**
 * Pipeline model, itself a stage made of appended pipeline stages.
 *
 */
public interface Pipeline extends PipelineStage {

    /**
     * Append one more pipeline stage
     *
     * @param pipelineStage
     * @return this pipeline
     */
    Pipeline appendStage(PipelineStage pipelineStage);

    /**
     * Scan all pipeline stages that have been appended.
     *
     * @return iterator over the appended stages
     */
    Iterator<PipelineStage> scanPipelineStages();

    /**
     * Get next pipeline stage.
     *
     * @return the next stage
     */
    PipelineStage nextPipelineStage();
}
