/* Stand-in for the profiler of the common utilities: a per-thread tree of timed entries. start opens a root,
 * enter opens a child of the current entry, release closes the current entry, reset drops the tree. */
package com.alipay.sofa.common.profile.diagnostic;

import java.util.ArrayList;
import java.util.List;

public class Profiler {

    private static final ThreadLocal<Entry> ROOT    = new ThreadLocal<Entry>();

    private static final ThreadLocal<Entry> CURRENT = new ThreadLocal<Entry>();

    public static void start(String message) {
        Entry root = new Entry(message, null);
        ROOT.set(root);
        CURRENT.set(root);
    }

    public static void enter(String message) {
        Entry current = CURRENT.get();
        if (current != null) {
            Entry child = new Entry(message, current);
            current.children.add(child);
            CURRENT.set(child);
        }
    }

    public static void release() {
        Entry current = CURRENT.get();
        if (current != null) {
            current.release();
            if (current.parent != null) {
                CURRENT.set(current.parent);
            }
        }
    }

    public static void reset() {
        ROOT.remove();
        CURRENT.remove();
    }

    /** the current entry, or null when nothing was started on this thread */
    public static Entry getEntry() {
        return CURRENT.get();
    }

    /** the duration of the root entry in milliseconds; -1 when there is none */
    public static long getDuration() {
        Entry root = ROOT.get();
        return root == null ? -1 : root.getDuration();
    }

    public static String dump() {
        Entry root = ROOT.get();
        if (root == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        root.dump(sb, "");
        return sb.toString();
    }

    public static final class Entry {

        private final String      message;

        private final Entry       parent;

        private final List<Entry> children = new ArrayList<Entry>();

        private final long        startTime = System.currentTimeMillis();

        private long              endTime   = -1;

        Entry(String message, Entry parent) {
            this.message = message;
            this.parent = parent;
        }

        void release() {
            endTime = System.currentTimeMillis();
        }

        public String getMessage() {
            return message;
        }

        public long getDuration() {
            return (endTime < 0 ? System.currentTimeMillis() : endTime) - startTime;
        }

        void dump(StringBuilder sb, String indent) {
            sb.append(indent).append('[').append(getDuration()).append("ms] - ").append(message).append('\n');
            for (Entry child : children) {
                child.dump(sb, indent + "  ");
            }
        }
    }
}
