/*
 * Answers a CHECK request with a one-stage pipeline that finds the named module and reports its
 * unique name, its state and whether the framework considers it active. When no module is found
 * the response fails instead.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.pipeline.AbstractPipelineStage;
import com.alipay.sofa.dynamic.module.core.pipeline.StandardPipeline;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.command.CommandType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;

/**
 * Reports a module's state and whether it is the active version.
 */
public class CheckCommand extends AbstractCommand {

    public CheckCommand(StandardDynamicFramework dynamicFramework) {
        super(dynamicFramework);
    }

    @Override
    public CommandType supportCommandType() {
        return CommandType.CHECK;
    }

    @Override
    public String getCommandDesc() {
        return "check a module's state";
    }

    @Override
    public Pipeline buildPipeline() {
        return new StandardPipeline("check").appendStage(new AbstractPipelineStage("module-check") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response) {
                ModuleRuntimeManager manager = findModule(request);
                if (manager == null) {
                    // With no version in the request the message shows null as the version, e.g.
                    // "module foo null is not installed" when foo has no active version.
                    return response.fail("module " + request.getModuleName() + " "
                                         + request.getModuleVersion() + " is not installed");
                }
                // The reply is the unique name, then the state, then active=true or active=false
                // as isActive reports it.
                return response.success(manager.getModuleUniqueName() + " "
                                        + manager.getModuleState() + " active="
                                        + manager.isActive());
            }
        });
    }
}
