/* Stand-in for the runtime core: the container-side contract the plug-ins and applications use. */
package com.alipay.sofa.runtime.common;

/** The application keys the runtime reads from the system properties when an application has none. */
public class SofaConfigurationConstants {
    public static final String APP_NAME                  = "app_name";
    public static final String DEPLOY_MODE               = "deploy_mode";
    public static final String IS_MASTER_SYSTEM          = "is_master_system";
    public static final String LDC_ZONE                  = "com.alipay.ldc.zone";
    public static final String RUN_MODE                  = "run_mode";
}
