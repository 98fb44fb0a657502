/*
 * Builds the fixed filter chain and runs it over a module classpath: zoneclient replacement,
 * ehcache replacement, spring-context-support addition, then removal of the MVC adapter jar.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ModuleClasspathFilterHookImpl implements ModuleClasspathFilterHook {

    @Override
    public List<String> filteClasspath(List<String> moduleClasspaths,
                                       Map<String, String> appConfiguration) {
        List<ModuleClasspathFilter> moduleClasspathFilters = new ArrayList<ModuleClasspathFilter>();
        moduleClasspathFilters.add(new ReplaceZoneclientFilter());
        moduleClasspathFilters.add(new ReplaceEhcacheFilter());
        moduleClasspathFilters.add(new AddSpringContextSupportFilter());
        // This filter does not call the hook, so the chain ends with it.
        moduleClasspathFilters.add(new MvcEnvChangeFilter());
        // A new chain runner is made per call because it holds the current position and cannot be
        // rerun.
        DefaultModuleClasspathFilterHook defaultModuleClasspathFilterHook = new DefaultModuleClasspathFilterHook();
        defaultModuleClasspathFilterHook.setModuleClasspathFilters(moduleClasspathFilters);
        return defaultModuleClasspathFilterHook
            .filteClasspath(moduleClasspaths, appConfiguration);
    }
}
