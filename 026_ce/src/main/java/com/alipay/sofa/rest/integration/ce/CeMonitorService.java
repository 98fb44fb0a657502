/*
 * Static helpers that publish CLI command providers as OSGi services and add or remove resource
 * monitors in ResourceManager. The shared bundleContext is assigned by RestActivator.start, so
 * registerCommand works only after that runs. Monitor failures and command registration failures
 * are logged, not rethrown.
 */
package com.alipay.sofa.rest.integration.ce;

import com.alipay.cloudengine.kernel.management.ResourceManager;
import com.alipay.cloudengine.kernel.spi.cmd.CECommandProvider;
import com.alipay.cloudengine.kernel.spi.management.ResourceMonitor;
import com.alipay.sofa.rest.log.RestLoggerFactory;
import com.google.common.base.Preconditions;

import org.osgi.framework.BundleContext;
import org.slf4j.Logger;

public class CeMonitorService {
    private static final Logger logger = RestLoggerFactory.getLogger(CeMonitorService.class);

    /**
     * 保存 BundleContext 实例
     */
    static BundleContext               bundleContext;

    /**
     * 注册 cli 命令
     * @param command
     */
    public static void registerCommand(CECommandProvider command) {
        // The check sits outside the try, so a null context reaches the caller as
        // IllegalStateException instead of being logged.
        Preconditions.checkState(bundleContext != null,
            "register command err,because bundlecontext is null!");
        try {
            // Null properties register the command with no service properties.
            bundleContext.registerService(CECommandProvider.class, command, null);
        } catch (Throwable e) {
            logger.error("register command err", e);
        }
    }

    /**
     * 注册监控对象
     * @param resource
     */
    public static void registerResource(ResourceMonitor resource) {
        try {
            ResourceManager.register(resource);
        } catch (Throwable t) {
            // try-catch 确保隔离可能的运行期异常
            logger.error("registerResource err!", t);
        }
    }

    /**
     * 删除监控对象
     * @param resource
     */
    public static void unregisterResource(ResourceMonitor resource) {
        try {
            ResourceManager.unregister(resource);
        } catch (Throwable t) {
            // try-catch 确保隔离可能的运行期异常
            logger.error("unregisterResource err!", t);
        }
    }
}
