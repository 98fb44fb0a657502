/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.util.mutildeploy;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the container runs several applications (system property cloudengine.multideploy=true),
 * how many, under which cloud name, and which of them are masters (cloudengine.master.apps).
 */
public class MultiDeployUtil {
    private static volatile boolean allAppStarted;
    private static volatile boolean timeoutInMultiple;

    public static boolean isMultiDeploy() {
        return Boolean.getBoolean("cloudengine.multideploy");
    }

    public static String getCloudApplicationName() {
        return System.getProperty("cloudengine.app.name", "cloudengine");
    }

    public static int getApplicationCount() {
        return Integer.getInteger("cloudengine.app.count", 1);
    }

    public static List<String> getMasterApps() {
        List<String> apps = new ArrayList<String>();
        for (String app : System.getProperty("cloudengine.master.apps", "").split(",")) {
            if (app.trim().length() > 0) {
                apps.add(app.trim());
            }
        }
        return apps;
    }

    public static boolean isAllAppStarted() {
        return allAppStarted;
    }

    public static void setAllAppStarted(boolean started) {
        allAppStarted = started;
    }

    public static boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    public static void setTimeoutInMultiple(boolean timeout) {
        timeoutInMultiple = timeout;
    }
}
