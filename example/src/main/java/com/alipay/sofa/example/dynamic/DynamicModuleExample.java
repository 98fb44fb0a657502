package com.alipay.sofa.example.dynamic;

import com.alipay.sofa.dynamic.module.core.StandardDynamicFramework;
import com.alipay.sofa.dynamic.module.core.service.DefaultPluginServiceManager;
import com.alipay.sofa.dynamic.module.spi.command.CommandRequest;
import com.alipay.sofa.dynamic.module.spi.framework.DynamicFrameworkConfiguration;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;

import java.nio.file.Files;
import java.util.Collections;

/**
 * The caller's part of dynamic modules: starts the framework in this host, then hands it the
 * install, check and uninstall requests of a module. The argument is the module's URL (an archive
 * or a directory); without one, the sample module shipped with this example.
 */
public class DynamicModuleExample {

    public static void main(String[] args) throws Exception {
        String moduleUrl = args.length > 0 ? args[0] : DynamicModuleExample.class
            .getClassLoader().getResource("dynamic-module/demo").toString();
        DefaultPluginServiceManager plugins = new DefaultPluginServiceManager(null);
        plugins.registerModuleUninstallProcessor(new ModuleUninstallProcessor() {
            @Override
            public void uninstall(String module, Object eventBody) {
                System.out.println("uninstall processor: " + module + " is gone");
            }

            @Override
            public int getOrder() {
                return 0;
            }
        });
        StandardDynamicFramework framework = new StandardDynamicFramework("dynamic-example",
            DynamicModuleExample.class.getClassLoader(), plugins);
        framework.start(Collections.singletonMap(
            DynamicFrameworkConfiguration.DYNAMIC_MODULE_ROOT_AREA,
            Files.createTempDirectory("dynamic-modules").toString()));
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
        }
    }
}
