/*
 * One step of a classpath filter chain: it edits the list in place, then calls the hook to let the
 * next step run.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.ce.integration.ModuleClasspathFilterHook;

import java.util.List;
import java.util.Map;

public interface ModuleClasspathFilter {
    void doFilter(List<String> moduleClasspaths, Map<String, String> appConfiguration,
                  ModuleClasspathFilterHook filterHook);
}
