/*
 * Installs a JVM-wide JDK deserialization filter built from a pattern string by writing it,
 * through reflection, into the private static field that ObjectInputFilter.Config reads. Every
 * failure is logged to stderr rather than thrown. A bad pattern skips only the current call, while
 * a reflection failure disables the feature.
 */
package com.alipay.sofa.middleware.jdk;

import java.lang.reflect.Field;

import java.io.ObjectInputFilter;

public class UpdateJdkBlackListUtil {

    private static volatile boolean support = true;

    public static void fixBlackList(String blackList) {
        if (!support) {
            return;
        }
        Field serialFilter;
        try {
            ObjectInputFilter filter;
            try {
                // A null or malformed pattern returns here without clearing support, so later
                // calls still try again.
                filter = ObjectInputFilter.Config.createFilter(blackList);
            } catch (IllegalArgumentException | NullPointerException e) {
                System.err.println("Invalid black list, it is ignored: " + blackList);
                e.printStackTrace();
                return;
            }
            serialFilter = ObjectInputFilter.Config.class.getDeclaredField("serialFilter");
            serialFilter.setAccessible(true);
            // For a static field the receiver argument is ignored, so passing the Class object
            // works.
            serialFilter.set(ObjectInputFilter.Config.class, filter);
            serialFilter.setAccessible(false);
        } catch (Throwable e) {
            System.err.println("Current JDK do not support update black list, please update JDK if the feature is needed.");
            e.printStackTrace();
            // After a failure to update the filter, every later call returns at once without retrying.
            support = false;
        }
    }
}
