package com.alipay.sofa.dynamic.module.spi.pipeline;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;

/**
 * Pipeline stage process definition.
 *
 */
public interface PipelineStage {

    /**
     * Default process command.
     *
     * @param command
     * @param commandResponse
     * @return the resulting response
     */
    CommandResponse process(CommandRequest command, CommandResponse commandResponse);

    /**
     * Name of this stage. A Pipeline is itself a stage, so it has a name too.
     */
    String getName();
}
