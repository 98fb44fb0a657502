/* Stand-in for the call profiler: per-thread timing of a call and its nested steps. */
package com.alipay.sofa.common.profile.diagnostic;

import java.util.ArrayList;
import java.util.List;

public class Profiler {
    private static final ThreadLocal<List<Object[]>> ENTRIES = new ThreadLocal<List<Object[]>>();
    private static final ThreadLocal<long[]>         SPAN    = new ThreadLocal<long[]>();

    public static void start(String message) {
        List<Object[]> entries = new ArrayList<Object[]>();
        entries.add(new Object[] { message, System.currentTimeMillis(), -1L });
        ENTRIES.set(entries);
        SPAN.set(new long[] { System.currentTimeMillis(), -1L });
    }

    public static void enter(String message) {
        List<Object[]> entries = ENTRIES.get();
        if (entries != null) {
            entries.add(new Object[] { message, System.currentTimeMillis(), -1L });
        }
    }

    public static void release() {
        long[] span = SPAN.get();
        if (span != null) {
            span[1] = System.currentTimeMillis();
        }
    }

    public static long getDuration() {
        long[] span = SPAN.get();
        if (span == null) {
            return -1;
        }
        return (span[1] < 0 ? System.currentTimeMillis() : span[1]) - span[0];
    }

    public static String dump() {
        List<Object[]> entries = ENTRIES.get();
        if (entries == null || entries.isEmpty()) {
            return "";
        }
        long start = (Long) entries.get(0)[1];
        StringBuilder sb = new StringBuilder();
        for (Object[] entry : entries) {
            sb.append("+---[").append((Long) entry[1] - start).append("ms] ").append(entry[0])
                .append("\n");
        }
        sb.append("total ").append(getDuration()).append("ms");
        return sb.toString();
    }

    public static void reset() {
        ENTRIES.remove();
        SPAN.remove();
    }
}
