/* Stand-in for the call profiler of the legacy common-lang library: per thread, a tree of timed
 * entries that start, enter and release open and close, and dump prints. */
package com.alibaba.common.lang.diagnostic;

import java.util.ArrayList;
import java.util.List;

public class Profiler {

    private static final ThreadLocal<Entry> entryStack = new ThreadLocal<Entry>();

    public static void start(String message) {
        entryStack.set(new Entry(message, null));
    }

    public static void enter(String message) {
        Entry current = getCurrentEntry();
        if (current != null) {
            Entry sub = new Entry(message, current);
            current.subEntries.add(sub);
        }
    }

    public static void release() {
        Entry current = getCurrentEntry();
        if (current != null) {
            current.end = System.currentTimeMillis();
        }
    }

    public static void reset() {
        entryStack.remove();
    }

    public static Entry getEntry() {
        return entryStack.get();
    }

    public static long getDuration() {
        Entry root = entryStack.get();
        return root == null ? -1 : root.getDuration();
    }

    public static String dump() {
        return dump("", "");
    }

    public static String dump(String prefix1, String prefix2) {
        Entry root = entryStack.get();
        if (root == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        root.dump(sb, prefix1, prefix2);
        return sb.toString();
    }

    private static Entry getCurrentEntry() {
        Entry entry = entryStack.get();
        if (entry == null || entry.end >= 0) {
            return null;
        }
        while (true) {
            Entry open = null;
            for (Entry sub : entry.subEntries) {
                if (sub.end < 0) {
                    open = sub;
                }
            }
            if (open == null) {
                return entry;
            }
            entry = open;
        }
    }

    public static final class Entry {
        private final String      message;
        private final long        start = System.currentTimeMillis();
        private long              end   = -1;
        private final List<Entry> subEntries = new ArrayList<Entry>();

        /**
         * The parent argument is dropped in this stub, while the library's Entry keeps its parent
         * and uses it for the share of time it reports.
         */
        private Entry(String message, Entry parent) {
            this.message = message;
        }

        public long getDuration() {
            return (end < 0 ? System.currentTimeMillis() : end) - start;
        }

        private void dump(StringBuilder sb, String prefix, String indent) {
            // Each line here holds only the duration and the message; the library's Profiler also
            // prints the start offset and the shares of parent and total time.
            sb.append(prefix).append(getDuration()).append("ms - ").append(message).append('\n');
            for (Entry sub : subEntries) {
                sub.dump(sb, prefix + indent, indent);
            }
        }
    }
}
