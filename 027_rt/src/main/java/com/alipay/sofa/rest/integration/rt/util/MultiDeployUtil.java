/*
 * Reads JVM system properties that describe a multi-application deployment and exposes them
 * through static accessors. Most values are captured once when the class loads, so later changes
 * to those properties are ignored. The master application list is the exception: it is parsed on
 * first access and then cached. The application count, timeout flag and all-started flag can also
 * be changed at runtime through setters.
 */
package com.alipay.sofa.rest.integration.rt.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang.StringUtils;

public class MultiDeployUtil {
    public final static String       DEPLOY_CATEGORY       = "deploy_category";
    public final static String       DEPLOY_CATEGORY_MULTI = "multiple";
    public final static String       TIMEOUT_IN_MULTI      = "timeout_in_multiple";

    /**
     * Empty when other_web is unset or empty. Otherwise each comma-separated piece is kept
     * untrimmed, so "a, b" holds "a" and " b", and isContainWebApp("b") is false.
     */
    private static final List<String> OTHER_WEBS                         = getOtherWebs();

    public static final String       DEFAULT_WEB            = System.getProperty("default_web");

    private static final String      MASTER_APPS            = "master_system";

    private static int               applicationCount       = 0;

    /**
     * True only when deploy_category equals "multiple" ignoring case. An unset property gives
     * false, because equalsIgnoreCase returns false for null.
     */
    private static boolean           IS_MULTI_DEPLOY        = MultiDeployUtil.DEPLOY_CATEGORY_MULTI
                                                                .equalsIgnoreCase(System
                                                                    .getProperty(MultiDeployUtil.DEPLOY_CATEGORY));

    private static String            CLOUD_NAME             = System.getProperty("cloud_name");

    /**
     * Defaults to true when the property is unset; any value other than "true" (ignoring case)
     * gives false. It is volatile so values from setTimeoutInMultiple are seen by other threads.
     */
    private static volatile boolean  timeoutInMultiple      = Boolean.parseBoolean(System
                                                                .getProperty(TIMEOUT_IN_MULTI, "true"));

    /**
     * Null means not yet parsed. The double-checked locking in getMasterApps relies on this field
     * being volatile.
     */
    private static volatile List<String> masterApps                      = null;

    // 多应用部署时，标记全部应用是否已启动完毕
    private static AtomicBoolean allAppStarted             = new AtomicBoolean(false);

    public static int getApplicationCount() {
        return applicationCount;
    }

    public static boolean isMultiDeploy() {
        return IS_MULTI_DEPLOY;
    }

    public static String getCloudApplicationName() {
        return CLOUD_NAME;
    }

    public static boolean isTimeoutInMultiple() {
        return timeoutInMultiple;
    }

    public static void setTimeoutInMultiple(boolean timeoutInMultiple) {
        MultiDeployUtil.timeoutInMultiple = timeoutInMultiple;
    }

    public static void setApplicationCount(int applicationCount) {
        MultiDeployUtil.applicationCount = applicationCount;
    }

    public static boolean ifAllAppStarted() {
        return allAppStarted.get();
    }

    /**
     * compareAndSet from false lets the flag change only once, from false to true. Passing false
     * does nothing, and once true it cannot be reset.
     */
    public static void setAllAppStarted(boolean newValue) {
        allAppStarted.compareAndSet(false, newValue);
    }

    private static List<String> getOtherWebs() {
        List<String> otherWebs = new ArrayList<String>();
        String oterweb = System.getProperty("other_web");

        if (null != oterweb && oterweb.length() > 0) {
            otherWebs = Arrays.asList(oterweb.split(","));
        }

        return otherWebs;
    }

    public static boolean isContainWebApp(String appName) {
        return OTHER_WEBS.contains(appName);
    }

    /**
     * Returns an empty string, not null, when no master app is configured.
     */
    public static String getFirstMasterApp() {
        List<String> masterApps = getMasterApps();
        if (masterApps != null && masterApps.size() > 0) {
            return masterApps.get(0);
        }
        return "";
    }

    public static List<String> getMasterApps() {
        if (masterApps == null) {
            synchronized (MultiDeployUtil.class) {
                if (masterApps == null) {
                    List<String> result = new ArrayList<String>();
                    String mastAppName = System.getProperty(MASTER_APPS);
                    if (StringUtils.isNotEmpty(mastAppName)) {
                        // Example: " a, ,b " splits into " a", " " and "b ". Trimming and skipping
                        // empty pieces yields [a, b].
                        String apps[] = mastAppName.split(",");
                        for (String app : apps) {
                            app = app.trim();
                            if (StringUtils.isNotEmpty(app)) {
                                result.add(app);
                            }
                        }
                    }
                    // Assigned only after the list is fully built, so a reader that sees it
                    // non-null outside the lock gets the complete list.
                    masterApps = result;
                }
            }
        }

        return masterApps;
    }

}
