/*
 * Replaces any spring-context-support jar on a module classpath with the one found under the
 * CloudEngine home, then hands the list to the next filter in the chain. The home directory comes
 * from a bundle context property, and the jar is looked up in its synthetic/synthetic-spring
 * subdirectory.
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

public class AddSpringContextSupportFilter extends AbstractModuleClasspathFilter {

    private static final String SPRING_CONTEXT_SUPPORT_DIRECTORY = File.separator + "synthetic"
                                                                   + File.separator
                                                                   + "synthetic-spring";

    @Override
    public void doFilter(List<String> moduleClasspaths, Map<String, String> appConfiguration,
                         ModuleClasspathFilterHook filterHook) {
        try {
            // Both naming forms of the jar are removed, so after the add below only the copy from
            // the home directory remains.
            removeAlreadyExist(moduleClasspaths, "spring-context-support", startsWithStrategy);
            removeAlreadyExist(moduleClasspaths, "org.springframework.context.support",
                startsWithStrategy);
            String home = SofaActivator.sofaPluginBundleContext
                .getProperty(AbstractModuleClasspathFilter.CLOUDENGINE_HOME_PATH);
            String syntheticDir = home + SPRING_CONTEXT_SUPPORT_DIRECTORY;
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
            // Only the first match in listFiles order is added, and that order is not defined. If
            // no file matches, nothing is added and no error is raised.
            for (File child : children) {
                if (child.getName().startsWith("spring-context-support")) {
                    SofaLogger.DEFAULT_LOG.info("增加 spring-context-support 依赖："
                                                + child.getAbsolutePath());
                    moduleClasspaths.add(child.getAbsolutePath());
                    break;
                }
            }
        } catch (Exception e) {
            // Any failure, including a missing directory or a path that is not a directory, is
            // logged and rethrown unchecked. The chain then stops and later filters never run.
            SofaLogger.DEFAULT_LOG.error("增加spring-context-support 依赖失败！", e);
            throw new RuntimeException(e);
        }
        // Continues the chain only after a successful replacement.
        filterHook.filteClasspath(moduleClasspaths, appConfiguration);
    }
}
