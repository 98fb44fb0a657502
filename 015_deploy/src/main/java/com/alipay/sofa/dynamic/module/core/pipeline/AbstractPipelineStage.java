/*
 * Gives a pipeline stage a fixed name and lets subclasses do their work in doProcess. Checked
 * exceptions from that work are wrapped as unchecked ones, so process itself declares none.
 */
package com.alipay.sofa.dynamic.module.core.pipeline;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.pipeline.PipelineStage;

/**
 * A named pipeline stage; its work may throw, which fails the pipeline.
 */
public abstract class AbstractPipelineStage implements PipelineStage {

    private final String name;

    protected AbstractPipelineStage(String name) {
        this.name = name;
    }

    @Override
    public CommandResponse process(CommandRequest command, CommandResponse commandResponse) {
        // Runtime exceptions pass through unchanged. Any checked exception becomes an
        // IllegalStateException that keeps its message and cause, and the calling pipeline catches
        // either kind.
        try {
            return doProcess(command, commandResponse);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    protected abstract CommandResponse doProcess(CommandRequest command,
                                                 CommandResponse commandResponse) throws Exception;

    @Override
    public String getName() {
        return name;
    }
}
