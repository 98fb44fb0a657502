/*
 * Gives the plugin one place to register console commands as OSGi services and to add or remove
 * resource monitors with ResourceManager, logging every failure instead of throwing it. Command
 * registration depends on the static bundleContext, which RpcActivator.start fills in; the
 * resource calls do not use it.
 */
package com.alipay.sofa.rpc.integration;

import com.alipay.cloudengine.kernel.management.ResourceManager;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import org.osgi.framework.BundleContext;

/**
 * 命令和资源注册
 */
public class CECmdResAdapter {

    private static final Log LOGGER = LogFactory.getLog(CECmdResAdapter.class);

    /**
     * Null until RpcActivator.start assigns it; while null, registerCommand logs an error and
     * drops the command.
     */
    public static BundleContext bundleContext;

    public static void registerCommand(CECommandProvider command) {
        if (bundleContext == null) {
            LOGGER.e(null, "04103");
            return;
        }
        try {
            bundleContext.registerService(CECommandProvider.class, command, null);
        } catch (Throwable t) {
            LOGGER.e(null, t, "04104");
        }
    }

    public static void registerResource(ResourceMonitor resource) {
        try {
            ResourceManager.register(resource);
        } catch (Throwable t) {
            LOGGER.e(null, t, "04104");
        }
    }

    public static void unregisterResource(ResourceMonitor resource) {
        try {
            ResourceManager.unregister(resource);
        } catch (Throwable t) {
            LOGGER.e(null, t, "04105");
        }
    }

}
