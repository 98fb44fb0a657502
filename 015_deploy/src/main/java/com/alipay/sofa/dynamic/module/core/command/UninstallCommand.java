/*
 * Uninstalls a module through a three-stage pipeline whose stages share the found manager through
 * a one-element array. The first stage resolves the module, fails the command if none is found,
 * and shuts its runner down unless the module is already UNINSTALLED. The second runs every
 * uninstall processor from the plugin service manager in ascending getOrder, logging and skipping
 * any that throws. The third unregisters the manager, clears its runner model and closes the
 * module class loader when that loader is Closeable.
 */
package com.alipay.sofa.dynamic.module.core.command;

import com.alipay.sofa.dynamic.module.api.command.CommandResponse;
import com.alipay.sofa.dynamic.module.api.module.ModuleState;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.pipeline.AbstractPipelineStage;
import com.alipay.sofa.dynamic.module.core.pipeline.StandardPipeline;
import com.alipay.sofa.dynamic.module.log.DynamicLogger;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.command.CommandType;
import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.pipeline.Pipeline;
import com.alipay.sofa.dynamic.module.spi.runner.ModuleRunner;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Stops a module (its bootstrapper closes its Spring context and SOFA runtime), runs the
 * registered uninstall processors in their order and forgets the module.
 */
public class UninstallCommand extends AbstractCommand {

    public UninstallCommand(StandardDynamicFramework dynamicFramework) {
        super(dynamicFramework);
    }

    @Override
    public CommandType supportCommandType() {
        return CommandType.UNINSTALL;
    }

    @Override
    public String getCommandDesc() {
        return "stop and uninstall a module";
    }

    @Override
    public Pipeline buildPipeline() {
        final ModuleRuntimeManager[] manager = new ModuleRuntimeManager[1];
        return new StandardPipeline("uninstall").appendStage(new AbstractPipelineStage("module-stop") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response)
                                                                                                throws Exception {
                manager[0] = findModule(request);
                if (manager[0] == null) {
                    return response.fail("module " + request.getModuleName() + " "
                                         + request.getModuleVersion() + " is not installed");
                }
                ModuleRunner runner = manager[0].getModuleRunnerModel().getModuleRunner();
                // A module whose runner was never set on its runner model, or that is already
                // UNINSTALLED, is not shut down again.
                if (runner != null && manager[0].getModuleState() != ModuleState.UNINSTALLED) {
                    runner.shutdown();
                }
                return response;
            }
        }).appendStage(new AbstractPipelineStage("module-uninstall-processors") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response) {
                // A copy is sorted so the plugin manager's own list is not reordered.
                List<ModuleUninstallProcessor> processors = new ArrayList<ModuleUninstallProcessor>(
                    dynamicFramework.getPluginServiceManager().getModuleUninstallProcessors());
                processors.sort(Comparator.comparingInt(ModuleUninstallProcessor::getOrder));
                for (ModuleUninstallProcessor processor : processors) {
                    try {
                        // Each processor gets the module's mock name in SOFA, the same name its
                        // SOFA runtime was created under, and the manager itself.
                        processor.uninstall(manager[0].getModuleDescriptor()
                            .getModuleMockNameInSofa(), manager[0]);
                    } catch (Throwable e) {
                        DynamicLogger.commandError(">>> Uninstall processor " + processor
                                                   + " failed", e);
                    }
                }
                return response;
            }
        }).appendStage(new AbstractPipelineStage("module-unregister") {
            @Override
            protected CommandResponse doProcess(CommandRequest request, CommandResponse response)
                                                                                                throws Exception {
                // The class loader is read before the runner model that holds it is cleared.
                ClassLoader moduleClassLoader = manager[0].getModuleClassLoader();
                dynamicFramework.unregisterModuleRuntimeManager(manager[0]);
                manager[0].getModuleRunnerModel().clear();
                // Only a Closeable loader, such as a URLClassLoader, is closed, which releases the
                // module's open jar files.
                if (moduleClassLoader instanceof Closeable) {
                    ((Closeable) moduleClassLoader).close();
                }
                return response.success("module " + manager[0].getModuleUniqueName()
                                        + " uninstalled");
            }
        });
    }
}
