/*
 * Declares how active profiles are set up from a string map, checked against given profile names,
 * and listed.
 */
package com.alipay.sofa.runtime.ce.integration.environment;

import java.util.Map;
import java.util.Set;

/**
 *
 * SofaEnvironment: 用于模块管理 Sofa Profile
 *
 */
public interface SofaEnvironment {

    void initSofaRuntimeEnv(Map<String, String> moduleActiveProfiles);

    boolean acceptsProfiles(String[] profiles);

    Set<String> getActivedSofaProfiles();

}
