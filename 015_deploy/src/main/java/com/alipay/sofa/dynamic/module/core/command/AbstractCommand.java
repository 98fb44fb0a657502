/*
 * Base for the module commands: the process step builds a fresh pipeline for each request and runs
 * it, while the before and after hooks pass the response through unchanged. The shared findModule
 * turns a request into a module runtime manager through the framework, taking the active version
 * when no version is given.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.spi.command.Command;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;

/**
 * A command whose work is the pipeline it builds for each request.
 */
public abstract class AbstractCommand implements Command {

    protected final StandardDynamicFramework dynamicFramework;

    protected AbstractCommand(StandardDynamicFramework dynamicFramework) {
        this.dynamicFramework = dynamicFramework;
    }

    /**
     * Every command but install names an installed module.
     */
    @Override
    public boolean validate(CommandRequest request) {
        return request.getModuleName() != null && !request.getModuleName().isEmpty();
    }

    @Override
    public CommandResponse beforeProcess(CommandRequest request, CommandResponse response) {
        return response;
    }

    @Override
    public CommandResponse process(CommandRequest request, CommandResponse response) {
        // A new pipeline is built for every request, so state that subclasses keep in their stages
        // is never shared between requests.
        return buildPipeline().process(request, response);
    }

    @Override
    public CommandResponse postProcess(CommandRequest request, CommandResponse response) {
        return response;
    }

    @Override
    public int getOrder() {
        // The order is the command type's position in its enum, which is what StandardCommandChain
        // sorts its commands by.
        return supportCommandType().ordinal();
    }

    /**
     * The module the request names; without a version, its active version.
     */
    protected ModuleRuntimeManager findModule(CommandRequest request) {
        // A null version means the active one; whatever the framework returns is handed back as
        // is, and the shown callers treat null as a module that is not installed.
        if (request.getModuleVersion() == null) {
            return dynamicFramework.getActiveModuleRuntimeManager(request.getModuleName());
        }
        return dynamicFramework.getModuleRuntimeManager(request.getModuleName(),
            request.getModuleVersion());
    }
}
