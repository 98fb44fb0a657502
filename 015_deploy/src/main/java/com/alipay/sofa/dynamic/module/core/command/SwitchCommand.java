/*
 * Handles SWITCH requests, which need both a module name and an explicit version. Its one-stage
 * pipeline finds that exact version and refuses it unless its state is ACTIVATED. It then hands
 * the currently active manager of that name and the found one to the framework to switch.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.pipeline.AbstractPipelineStage;
import com.alipay.sofa.dynamic.module.core.pipeline.StandardPipeline;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.command.CommandType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;

/**
 * Makes an installed, running version of a module its active version.
 */
public class SwitchCommand extends AbstractCommand {

    public SwitchCommand(StandardDynamicFramework dynamicFramework) {
        super(dynamicFramework);
    }

    @Override
    public CommandType supportCommandType() {
        return CommandType.SWITCH;
    }

    @Override
    public boolean validate(CommandRequest request) {
        // An explicit version is required because findModule would otherwise resolve to the
        // version that is already active.
        return super.validate(request) && request.getModuleVersion() != null;
    }

    @Override
    public String getCommandDesc() {
        return "switch the active version of a module";
    }

    @Override
    public Pipeline buildPipeline() {
        return new StandardPipeline("switch").appendStage(new AbstractPipelineStage("module-switch") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response) {
                ModuleRuntimeManager manager = findModule(request);
                // A registered version whose state is not ACTIVATED, such as one whose runner has
                // not finished installing, is refused the same way as a missing one.
                if (manager == null || manager.getModuleState() != ModuleState.ACTIVATED) {
                    return response.fail("module " + request.getModuleName() + " "
                                         + request.getModuleVersion() + " is not running");
                }
                // The active manager is looked up by name at this point rather than taken from the
                // request.
                dynamicFramework.switchModuleVersion(
                    dynamicFramework.getActiveModuleRuntimeManager(request.getModuleName()), manager);
                return response.success(manager.getModuleUniqueName() + " is active");
            }
        });
    }
}
