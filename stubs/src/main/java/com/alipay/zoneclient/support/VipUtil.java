/* Stand-in for the zone route client's record of the VIP the current thread's call was routed to. */
package com.alipay.zoneclient.support;

public class VipUtil {

    private static final ThreadLocal<VipZoneInfo> CURRENT = new ThreadLocal<VipZoneInfo>();

    private static final ThreadLocal<String>      APP     = new ThreadLocal<String>();

    public static void setCurrentVipLocal(VipZoneInfo vip, String appName) {
        CURRENT.set(vip);
        APP.set(appName);
    }

    public static VipZoneInfo getCurrentVipLocal() {
        return CURRENT.get();
    }

    public static String getAppName() {
        return APP.get();
    }

    public static void resetCurrentVipLocal() {
        CURRENT.remove();
        APP.remove();
    }
}
