/*
 * When an application is published in CloudEngine mode, this filter swaps the module's own
 * zoneclient-core entries for the one shipped with the engine. It first removes existing classpath
 * entries that begin with zoneclient-core. It then looks in the synthetic/synthetic-library folder
 * under the kernel home and appends the first file there whose name starts with that prefix. Only
 * after that does it pass the edited list on to the filter hook.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;
import com.alipay.sofa.runtime.ce.integration.activator.SofaActivator;
import com.alipay.sofa.runtime.log.SofaLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * 当使用 CloudEngine 模式发布时 删除 zoneclient 以 CloudEngine 为主
 */
public class ReplaceZoneclientFilter extends AbstractModuleClasspathFilter {

    private static final String syntheticPath = "synthetic" + File.separator + "synthetic-library";

    @Override
    public void doFilter(List<String> moduleClasspaths, Map<String, String> appConfiguration,
                         ModuleClasspathFilterHook filterHook) {
        try {
            // Uses the inherited removal helper with startsWithStrategy, so every entry matching
            // the zoneclient-core prefix is dropped before the replacement is added.
            removeAlreadyExist(moduleClasspaths, "zoneclient-core", startsWithStrategy);

            String ceHomePath = SofaActivator.sofaPluginBundleContext
                .getProperty("com.alipay.cloudengine.kernel.home");
            String dirPath = ceHomePath + File.separator + syntheticPath;
            File syntheticDir = new File(dirPath);
            if (!syntheticDir.exists()) {
                throw new FileNotFoundException("Synthetic dir'" + dirPath + "' does not exist");
            }
            if (!syntheticDir.isDirectory()) {
                throw new IOException("Synthetic dir '" + dirPath
                                      + "' exists but is not a directory");
            }
            //check has files
            File[] cloudEngineFiles = syntheticDir.listFiles();
            // listFiles returns null when the directory cannot be read, even though the checks
            // above passed.
            if (cloudEngineFiles == null) {
                throw new IOException("Synthetic dir '" + dirPath + "' has not child files!");
            }
            for (File cloudEngineFile : cloudEngineFiles) {
                if (cloudEngineFile.getName().startsWith("zoneclient-core")) {
                    SofaLogger.DEFAULT_LOG.info("替换为 CloudEngine 的 zoneclient 依赖："
                                                + cloudEngineFile.getAbsolutePath());
                    moduleClasspaths.add(cloudEngineFile.getAbsolutePath());
                    // Only the first match is added, and listFiles gives no fixed order. If no
                    // file matches, zoneclient-core is removed and nothing replaces it.
                    break;
                }
            }
        } catch (Exception e) {
            SofaLogger.DEFAULT_LOG.error("替换为 CloudEngine 的 zoneclient 依赖 失败", e);
            // Any failure, including the missing-directory cases above, is logged and rethrown
            // unchecked. The hook below then never runs.
            throw new RuntimeException(e);
        }
        // The hook always receives the list after the removal and the addition.
        filterHook.filteClasspath(moduleClasspaths, appConfiguration);
    }
}
