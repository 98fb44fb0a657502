package com.alipay.sofa.example.dynamic;

import com.alipay.cloudengine.example.CloudEngineLauncher;
import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.service.DefaultPluginServiceManager;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFrameworkConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

/**
 * The host's part of dynamic modules: starts the container as the launcher does (with the runtime
 * and the plug-ins) and deploys the sample application (target/sample.ace) as the host, runs the
 * framework there with the uninstall processors the plug-ins register, then hands it the install,
 * check and uninstall requests of a module. The argument is the module's URL (an archive or a
 * directory); without one, the sample module shipped with this example.
 */
public class DynamicModuleExample {

    public static void main(String[] args) throws Exception {
        String moduleUrl = args.length > 0 ? args[0] : DynamicModuleExample.class
            .getClassLoader().getResource("dynamic-module/demo").toString();
        CloudEngineLauncher launcher = new CloudEngineLauncher(new File(System.getProperty(
            "com.alipay.cloudengine.kernel.home", "target/cloudengine")));
        StandardDynamicFramework framework;
        try {
            framework = startFramework(launcher);
        } catch (Exception e) {
            // the container's threads must not keep a host that did not start alive
            e.printStackTrace();
            System.exit(1);
            return;
        }
        try {
            System.out.println("install: "
                               + framework.execute(CommandRequest.createInstallCommandRequest(
                                   moduleUrl, null, null, null,
                                   Collections.<String, String> emptyMap(), false, true)));
            for (String name : framework.getAllModuleName()) {
                for (String version : framework.getAllVersionByModuleName(name)) {
                    System.out.println("check: "
                                       + framework.execute(CommandRequest
                                           .createCheckCommandRequest(name, version)));
                    System.out.println("uninstall: "
                                       + framework.execute(CommandRequest
                                           .createUninstallCommandRequest(name, version)));
                }
            }
        } finally {
            framework.stop();
            launcher.shutdown();
        }
        // servers the plug-ins leave behind must not keep the host alive
        System.exit(0);
    }

    /** Starts the container and the host application, then the framework on the container's bundle context. */
    public static StandardDynamicFramework startFramework(CloudEngineLauncher launcher)
                                                                                      throws Exception {
        launcher.start();
        // the host's start publishes the plug-ins' services, the RPC plug-in's uninstall processor among them
        launcher.deploy(new File("target/sample.ace"));
        StandardDynamicFramework framework = new StandardDynamicFramework("sample",
            DynamicModuleExample.class.getClassLoader(), new DefaultPluginServiceManager(
                launcher.getContext()));
        framework.start(Collections.singletonMap(
            DynamicFrameworkConfiguration.DYNAMIC_MODULE_ROOT_AREA,
            Files.createTempDirectory("dynamic-modules").toString()));
        return framework;
    }
}
