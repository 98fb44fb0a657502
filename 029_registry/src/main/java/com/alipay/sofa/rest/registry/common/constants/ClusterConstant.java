/*
 * Shared key strings and defaults; ClusterEngine and ClusterService implement this interface so
 * they can use them unqualified.
 */
package com.alipay.sofa.rest.registry.common.constants;

/**
 * <pre>
 * 集群常量接口
 * </pre>
 * 
 */
public interface ClusterConstant {

    /**
     * Although deprecated, ClusterEngine.select still writes each selection key into the context
     * under this name.
     */
    @Deprecated
    String  SELECTION_KEY           = "selection_key";

    String  RULES_KEY               = "router_rules";

    String  STRATEGY_KEY            = "loadballance_strategy";

    String  LISTENERS_KEY           = "listener";

    String  MODULE_EXCLUSIONS_KEY   = "guice_module_excusions";

    String  MODULE_INCLUSIONS_KEY   = "guice_module_inclusions";

    String  VIP_URL                 = "vip";

    String  TEST_URL                = "test-url";

    String  CONTEXT_PATH_KEY        = "context_path_key";

    String  DEFAULT_PROTOCOL        = "http";

    /**
     * Port 80 is the standard default for http, which matches DEFAULT_PROTOCOL.
     */
    int     DEFAULT_PORT            = 80;

    String  RUN_MODE                = "run_mode";

    String  LOCAL_FIRST             = "local_first";

}
