/*
 * Read-only access to module settings, either as a whole map or one key with an optional default.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import java.util.Map;

public interface ModuleConfiguration {

    Map<String, String> getConfig();

    String getPropertyValue(String key);

    String getPropertyValue(String key, String defaultValue);
}
