/*
 * Provides the shared removal step for classpath filters: removeAlreadyExist drops jar entries
 * whose file name a FilterStrategy matches. Subclasses call it before adding their own jars and
 * passing the list on to the hook chain.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.log.SofaLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractModuleClasspathFilter implements ModuleClasspathFilter {

    protected static final String CLOUDENGINE_HOME_PATH = "com.alipay.cloudengine.kernel.home";

    /**
     * Matches when the jar file name begins with the given artifact prefix. removeAlreadyExist
     * passes only the name after the last slash, so directory names in the path never match.
     */
    protected static final FilterStrategy startsWithStrategy = new FilterStrategy() {
                                                                 @Override
                                                                 public boolean needFilter(String moduleClasspath,
                                                                                           String jarName) {
                                                                     return moduleClasspath
                                                                         .startsWith(jarName);
                                                                 }
                                                             };

    protected void removeAlreadyExist(List<String> moduleClasspaths, String jarName,
                                      FilterStrategy filterStrategy) {
        // Matches are collected first and removed after the loop, because removing entries while
        // iterating the same list would break the iteration. Each collected entry is removed once,
        // so duplicate entries are all dropped.
        List<String> jarDependency = new ArrayList<>();
        for (String moduleClasspath : moduleClasspaths) {
            if (!moduleClasspath.endsWith(".jar")) {
                continue;
            }
            String dependency = moduleClasspath;
            // Example: /lib/spring-context-support-4.3.jar gives spring-context-support-4.3.jar;
            // an entry with no slash is tested whole.
            int lastSegment = moduleClasspath.lastIndexOf("/");
            if (lastSegment >= 0) {
                dependency = moduleClasspath.substring(lastSegment + 1);
            }
            if (filterStrategy.needFilter(dependency, jarName)) {
                jarDependency.add(moduleClasspath);
            }
        }

        for (String dep : jarDependency) {
            SofaLogger.DEFAULT_LOG.info("删除业务的 " + jarName + " 依赖：" + dep);
            moduleClasspaths.remove(dep);
        }
    }

}
