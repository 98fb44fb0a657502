/*
 * Swaps the application's own ehcache jars for the ehcache-core jar from the CloudEngine home's
 * synthetic/synthetic-library directory, then continues the filter chain. Setting
 * sofa_disable_ehcache_replace to true in the application configuration leaves the classpath
 * untouched and just passes it on.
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

public class ReplaceEhcacheFilter extends AbstractModuleClasspathFilter {

    private static final String SYNTHETIC_DIRECTORY = File.separator + "synthetic" + File.separator
                                                      + "synthetic-library";

    @Override
    public void doFilter(List<String> moduleClasspaths, Map<String, String> appConfiguration,
                         ModuleClasspathFilterHook filterHook) {
        try {
            // The flag must equal the string true exactly; any other value or a missing key keeps
            // the replacement on.
            String sofaDisableEhcacheReplace = appConfiguration.get("sofa_disable_ehcache_replace");
            if (Boolean.TRUE.toString().equals(sofaDisableEhcacheReplace)) {
                // skip this filter but keep the rest of the chain running
                filterHook.filteClasspath(moduleClasspaths, appConfiguration);
                // Returning here keeps the chain from being advanced a second time by the call at
                // the end.
                return;
            }
            removeAlreadyExist(moduleClasspaths, "ehcache", new FilterStrategy() {
                @Override
                public boolean needFilter(String moduleClasspath, String jarName) {
                    // The jar name argument is ignored. Any file name containing ehcache is
                    // removed except the Spring annotations library: ehcache-core-2.6.jar goes and
                    // ehcache-spring-annotations-1.1.jar stays.
                    return moduleClasspath.contains("ehcache")
                           && !moduleClasspath.contains("ehcache-spring-annotations");
                }
            });
            String home = SofaActivator.sofaPluginBundleContext
                .getProperty(AbstractModuleClasspathFilter.CLOUDENGINE_HOME_PATH);
            String syntheticDir = home + SYNTHETIC_DIRECTORY;
            File synthetic = new File(syntheticDir);
            if (!synthetic.exists()) {
                throw new FileNotFoundException("Synthetic dir'" + syntheticDir
                                                + "' does not exist");
            }
            if (!synthetic.isDirectory()) {
                throw new IOException("Synthetic dir '" + syntheticDir
                                      + "' exists but is not a directory");
            }
            File[] children = synthetic.listFiles();
            if (children == null) {
                throw new IOException("Synthetic dir '" + syntheticDir
                                      + "' has not child files!");
            }
            for (File child : children) {
                // Only the first file in listFiles order whose name starts with ehcache-core is
                // added; if none matches, ehcache is simply removed.
                if (child.getName().startsWith("ehcache-core")) {
                    SofaLogger.DEFAULT_LOG.info("替换为 CloudEngine 的 ehcache 依赖："
                                                + child.getAbsolutePath());
                    moduleClasspaths.add(child.getAbsolutePath());
                    break;
                }
            }
        } catch (Exception e) {
            // The skip-branch call to the hook is inside the try, so a failure in a later filter
            // there is also logged with this message and wrapped again.
            SofaLogger.DEFAULT_LOG.error("替换为 CloudEngine 的 ehcache 依赖 失败", e);
            throw new RuntimeException(e);
        }
        filterHook.filteClasspath(moduleClasspaths, appConfiguration);
    }
}
