package com.alipay.sofa.middleware.jdk;

import java.lang.reflect.Field;

import java.io.ObjectInputFilter;

public class UpdateJdkBlackListUtil {

    private static volatile boolean support = true;

    /**
     * Swaps the JVM-wide serial filter for one built from blackList by writing the private static
     * field directly.
     */
    public static void fixBlackList(String blackList) {
        if (!support) {
            return;
        }
        Field serialFilter;
        try {
            serialFilter = ObjectInputFilter.Config.class.getDeclaredField("serialFilter");
            serialFilter.setAccessible(true);
            serialFilter.set(ObjectInputFilter.Config.class,
                    ObjectInputFilter.Config.createFilter(blackList));
            serialFilter.setAccessible(false);
        } catch (Throwable e) {
            System.err.println("Current JDK do not support update black list, please update JDK if the feature is needed.");
            e.printStackTrace();
            // After any failure, every later call returns at once without retrying.
            support = false;
        }
    }
}
