/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.util.mutildeploy;

import java.util.ArrayList;
import java.util.List;

/**
 * Whether the container runs several applications (system property deploy_category=multiple, the
 * setting the REST plug-in and the TR reliable calls read too), how many (cloudengine.app.count),
 * under which cloud name (cloud_name), and which of them are masters (master_system).
 */
public class MultiDeployUtil {
    private static volatile boolean allAppStarted;
    private static volatile boolean timeoutInMultiple;

    public static boolean isMultiDeploy() {
        return "multiple".equalsIgnoreCase(System.getProperty("deploy_category"));
    }

    public static String getCloudApplicationName() {
        return System.getProperty("cloud_name", "cloudengine");
    }

    public static int getApplicationCount() {
        return Integer.getInteger("cloudengine.app.count", 1);
    }

    public static List<String> getMasterApps() {
        List<String> apps = new ArrayList<String>();
        for (String app : System.getProperty("master_system", "").split(",")) {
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
