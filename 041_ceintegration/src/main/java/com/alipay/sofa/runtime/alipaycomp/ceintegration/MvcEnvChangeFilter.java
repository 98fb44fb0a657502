/*
 * Removes the MVC integration plugin jar from the module classpath by file-name prefix, and ends
 * the chain because it never calls the hook.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;

import java.util.List;
import java.util.Map;

public class MvcEnvChangeFilter extends AbstractModuleClasspathFilter {

    private final String CE3_MVC_ADAPTER_NAME = "mvc-sofa-integration-plugin";

    @Override
    public void doFilter(List<String> moduleClasspaths, Map<String, String> appConfiguration,
                         ModuleClasspathFilterHook filterHook) {
        removeAlreadyExist(moduleClasspaths, CE3_MVC_ADAPTER_NAME, startsWithStrategy);
    }
}
