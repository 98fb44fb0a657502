/*
 * Runs a list of classpath filters as a chain. Each call invokes the next filter, which calls back
 * into this hook to continue, so the position field advances across nested calls.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;

import java.util.List;
import java.util.Map;

public class DefaultModuleClasspathFilterHook implements ModuleClasspathFilterHook {

    /**
     * Index of the next filter to run. It only grows, so one instance can run its chain just once.
     */
    private int currentPosition = 0;

    private List<ModuleClasspathFilter> moduleClasspathFilters;

    public List<ModuleClasspathFilter> getModuleClasspathFilters() {
        return moduleClasspathFilters;
    }

    public void setModuleClasspathFilters(List<ModuleClasspathFilter> moduleClasspathFilters) {
        this.moduleClasspathFilters = moduleClasspathFilters;
    }

    @Override
    public List<String> filteClasspath(List<String> moduleClasspaths,
                                       Map<String, String> appConfiguration) {
        if (moduleClasspathFilters == null || currentPosition > moduleClasspathFilters.size()) {
            // multi execute stack
            return moduleClasspaths;
        } else if (currentPosition == moduleClasspathFilters.size()) {
            // filter over
            return moduleClasspaths;
        } else {
            // The index is advanced before the filter runs, so the filter's callback reaches the
            // following filter. The same list object is returned, modified in place.
            currentPosition++;
            ModuleClasspathFilter moduleClasspathFilter = moduleClasspathFilters
                .get(currentPosition - 1);
            moduleClasspathFilter.doFilter(moduleClasspaths, appConfiguration, this);
            return moduleClasspaths;
        }

    }
}
