/*
 * Holds an ordered list of stages and runs them in turn over one command and response. During
 * process, the running iterator is the state that nextPipelineStage reads, so nextPipelineStage
 * only returns stages while a run is in progress. A stage that throws is logged and recorded as a
 * failed response, which ends the run.
 */
package com.alipay.sofa.dynamic.module.core.pipeline;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.log.DynamicLogger;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;
import com.alipay.sofa.dynamic.module.spi.pipeline.PipelineStage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Runs its stages in the order they were appended and stops at the first stage that fails, either
 * by throwing or by leaving the response unsuccessful.
 */
public class StandardPipeline implements Pipeline {

    private final String              name;

    private final List<PipelineStage> stages = new ArrayList<PipelineStage>();

    /**
     * Set only for the length of one process call. Outside a run it is null, and nextPipelineStage
     * then returns null.
     */
    private Iterator<PipelineStage>   running;

    public StandardPipeline(String name) {
        this.name = name;
    }

    @Override
    public Pipeline appendStage(PipelineStage pipelineStage) {
        stages.add(pipelineStage);
        return this;
    }

    @Override
    public Iterator<PipelineStage> scanPipelineStages() {
        // Iterates over a copy, so stages appended during a run are not visited by that run.
        return new ArrayList<PipelineStage>(stages).iterator();
    }

    @Override
    public PipelineStage nextPipelineStage() {
        return running != null && running.hasNext() ? running.next() : null;
    }

    @Override
    public CommandResponse process(CommandRequest command, CommandResponse commandResponse) {
        running = scanPipelineStages();
        // The success check comes before each stage. A response that is already failed runs no
        // stage, and a stage that returns an unsuccessful response stops the loop.
        for (PipelineStage stage = nextPipelineStage(); stage != null
                                                        && commandResponse.isSuccess(); stage = nextPipelineStage()) {
            try {
                commandResponse = stage.process(command, commandResponse);
            } catch (Throwable e) {
                // Any Throwable, including the IllegalStateException that AbstractPipelineStage
                // wraps checked exceptions in, is logged and turned into a failed response. For
                // example, a stage named "unzip" yields the message "unzip failed: " followed by
                // the exception text.
                DynamicLogger.commandError(">>> Stage " + stage.getName() + " failed", e);
                commandResponse.fail(stage.getName() + " failed: " + e);
            }
        }
        // Cleared so that calls to nextPipelineStage after the run return null.
        running = null;
        return commandResponse;
    }

    @Override
    public String getName() {
        return name;
    }
}
