package com.alipay.sofa.rpc.integration.uninstall;

import com.alipay.sofa.dynamic.module.spi.module.ModuleRuntimeManager;
import com.alipay.sofa.dynamic.module.spi.uninstall.ModuleUninstallProcessor;
import com.alipay.sofa.rpc.remoting.spi.RemotingCacheCleaner;
import com.google.inject.Inject;

import java.util.Set;

/**
 * When a dynamic module is uninstalled, drops what the RPC transports cached for the classes
 * of its class loader, so the module's classes can be unloaded.
 */
public class RpcUninstallProcessor implements ModuleUninstallProcessor {

    @Inject(optional = true)
    private Set<RemotingCacheCleaner> cacheCleaners;

    @Override
    public void uninstall(String module, Object eventBody) {
        if (cacheCleaners == null || !(eventBody instanceof ModuleRuntimeManager)) {
            return;
        }
        ClassLoader moduleClassLoader = ((ModuleRuntimeManager) eventBody).getModuleClassLoader();
        for (RemotingCacheCleaner cleaner : cacheCleaners) {
            cleaner.clearCache(moduleClassLoader);
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }
}
