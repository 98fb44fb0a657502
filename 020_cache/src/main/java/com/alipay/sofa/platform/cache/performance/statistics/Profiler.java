/*
 * Keeps a per-thread tree of timed entries in a ThreadLocal and prints it as an indented timeline.
 * The current entry is found by walking down the last unreleased child at each level, so enter and
 * release must nest like brackets. start replaces the thread's tree and reset removes it.
 */
package com.alipay.sofa.platform.cache.performance.statistics;

import java.util.ArrayList;
import java.util.List;

/**
 * Per-thread timing of one operation and its nested steps: start opens the root entry, enter
 * opens a step under the current one, release closes the current one. Calls without a started
 * root do nothing.
 */
public final class Profiler {
    /**
     * Holds only the root entry; every nested entry hangs below it through subEntries.
     */
    private static final ThreadLocal<Entry> entryStack = new ThreadLocal<Entry>();

    public static void start(String message) {
        // Replaces any tree this thread had before.
        entryStack.set(new Entry(message, null));
    }

    public static void enter(String message) {
        Entry current = getCurrentEntry();
        if (current != null) {
            Entry entry = new Entry(message, current);
            current.subEntries.add(entry);
        }
    }

    public static void release() {
        Entry current = getCurrentEntry();
        if (current != null) {
            // Once the root itself is released, getCurrentEntry returns null, so later enter and
            // release calls do nothing until start runs again.
            current.endTime = System.currentTimeMillis();
        }
    }

    public static void reset() {
        entryStack.remove();
    }

    /**
     * Milliseconds the root entry took, up to now while it is open; -1 when none was started.
     */
    public static long getDuration() {
        Entry root = entryStack.get();
        return root == null ? -1 : root.getDuration();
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

    /**
     * The innermost entry not yet released.
     */
    private static Entry getCurrentEntry() {
        Entry entry = entryStack.get();
        // A positive endTime marks an entry as released.
        if (entry == null || entry.endTime > 0) {
            return null;
        }
        // Only the last child can still be open. With root, released A and open B with open child
        // C, this returns C; after C is released it returns B.
        while (!entry.subEntries.isEmpty()) {
            Entry last = entry.subEntries.get(entry.subEntries.size() - 1);
            if (last.endTime > 0) {
                break;
            }
            entry = last;
        }
        return entry;
    }

    private static final class Entry {
        final String      message;
        final Entry       parent;
        /**
         * The clock starts when the entry is constructed, which is when start or enter is called.
         */
        final long        startTime   = System.currentTimeMillis();
        long              endTime;
        final List<Entry> subEntries  = new ArrayList<Entry>(4);

        Entry(String message, Entry parent) {
            this.message = message;
            this.parent = parent;
        }

        /**
         * An open entry is measured up to now.
         */
        long getDuration() {
            return (endTime > 0 ? endTime : System.currentTimeMillis()) - startTime;
        }

        void dump(StringBuilder sb, String prefix1, String prefix2) {
            // Offsets are relative to the root's start. A step that begins 30 ms after the root
            // and lasts 20 ms prints "[30,20ms] - step".
            long rootStart = parent == null ? startTime : root().startTime;
            sb.append(prefix1).append('[').append(startTime - rootStart).append(",")
                .append(getDuration()).append("ms] - ").append(message).append('\n');
            for (Entry sub : subEntries) {
                // Each child line starts with prefix2 and "`---", and that child's own children
                // are indented four spaces further.
                sub.dump(sb, prefix2 + "`---", prefix2 + "    ");
            }
        }

        Entry root() {
            Entry entry = this;
            while (entry.parent != null) {
                entry = entry.parent;
            }
            return entry;
        }
    }
}
