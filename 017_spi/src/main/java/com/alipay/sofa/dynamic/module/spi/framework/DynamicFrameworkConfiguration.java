package com.alipay.sofa.dynamic.module.spi.framework;

import java.util.Map;

/**
 * Dynamic framework configuration interface
 *
 */
public interface DynamicFrameworkConfiguration {

    /**
     * Root area for Dynamic Framework
     */
    String DYNAMIC_MODULE_ROOT_AREA       = "dynamic.module.root.area";

    /**
     * Directory name for dynamic module runtime.
     */
    String DYNAMIC_MODULE_RUNTIME_DIRECTORY = "dynamic.module.runtime";

    /**
     * get configuration
     * @param key
     * @return
     */
    String getConfig(String key);

    /**
     * get all configs
     *
     * @return
     */
    Map<String, String> getAllConfigs();

}
