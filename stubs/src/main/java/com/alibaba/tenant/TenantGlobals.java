/* Stand-in for the multi-tenant JVM API (a vendor JDK feature, absent from this JVM): the tenant
   features are reported on when the matching system property is "true". */
package com.alibaba.tenant;

public class TenantGlobals {

    public static boolean isTenantEnabled() {
        return Boolean.getBoolean("com.alibaba.tenant.enableMultiTenant");
    }

    public static boolean isHeapThrottlingEnabled() {
        return isTenantEnabled() && Boolean.getBoolean("com.alibaba.tenant.enableHeapThrottling");
    }

    public static boolean isCpuThrottlingEnabled() {
        return isTenantEnabled() && Boolean.getBoolean("com.alibaba.tenant.enableCpuThrottling");
    }
}
