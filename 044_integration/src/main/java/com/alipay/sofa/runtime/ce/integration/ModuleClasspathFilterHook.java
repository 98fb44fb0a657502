package com.alipay.sofa.runtime.ce.integration;

import java.util.List;
import java.util.Map;

/**
 * Changes the list of jars that make up an application's module class path.
 */
public interface ModuleClasspathFilterHook {
    List<String> filteClasspath(List<String> moduleClasspaths, Map<String, String> appConfiguration);
}
