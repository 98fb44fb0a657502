/*
 * Starting values of the middleware switches. CRC and blacklist checks start on, the load-test
 * island and the JDK serialization blacklist start off, and the island mode is monitor. blackList
 * comes from Arrays.asList, so it has a fixed size: add or remove throws. initBlackListStr gives
 * the same names in comma-separated text form.
 */
package com.alipay.sofa.middleware.switcher.constants;

import java.util.Arrays;
import java.util.List;

/**
 * Values the switches hold until DRM pushes one.
 */
public class InitValueContainer {

    public final static boolean      enableCrc                   = true;

    public final static boolean      enableBlack                 = true;

    public final static boolean      enableLoadTestIsland        = false;

    /**
     * Off at start. The switch test turns it on with a push before installing a JDK filter
     * pattern.
     */
    public final static boolean      enableJdkSerializeBlackList = false;

    /**
     * Held as the code string "monitor", the same text form a push such as "control" uses.
     */
    public final static String       loadTestIslandMode          = RunMode.MONITOR.getCode();

    /**
     * -1 means not set: the load-test island then takes the pool's core size.
     */
    public final static int          loadTestIslandQueueSize     = -1;

    /**
     * Classes that deserialization must never build.
     */
    public final static List<String> blackList                   = Arrays.asList(
                                                                     "org.apache.commons.collections.functors",
                                                                     "org.apache.commons.collections4.functors",
                                                                     "org.codehaus.groovy.runtime",
                                                                     "org.springframework.beans.factory.ObjectFactory",
                                                                     "com.sun.rowset.JdbcRowSetImpl",
                                                                     "com.sun.org.apache.xalan.internal.xsltc.trax",
                                                                     "java.lang.ProcessBuilder",
                                                                     "java.lang.Runtime",
                                                                     "javax.script.ScriptEngineManager");

    /**
     * Joins blackList with commas and no spaces, so the first two entries give
     * "org.apache.commons.collections.functors,org.apache.commons.collections4.functors". The
     * string is rebuilt on every call.
     */
    public static String initBlackListStr() {
        StringBuilder sb = new StringBuilder();
        for (String name : blackList) {
            if (sb.length() > 0) {
                sb.append(",");
            }
            sb.append(name);
        }
        return sb.toString();
    }
}
