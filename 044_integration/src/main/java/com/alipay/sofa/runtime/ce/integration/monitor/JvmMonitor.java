/*
 * Logs JVM health on a background daemon thread: every 30 seconds one line with heap use, thread
 * figures and direct memory, and every so often a header naming those columns. start creates the
 * thread, which first fills the static formatter, MX beans and reflected java.nio.Bits fields,
 * then loops; getJVMInfo and the format helpers read those statics, so they work only after that
 * setup. Any Throwable in setup or in the loop is printed and ends the thread, so monitoring stops
 * for good.
 */
package com.alipay.sofa.runtime.ce.integration.monitor;

import com.alipay.sofa.runtime.log.SofaLogger;

import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class JvmMonitor {

    private static final String            SPLITTER                 = ",";
    private static DecimalFormat           decimalformat;
    private static MemoryMXBean            memoryMXBean;
    private static ThreadMXBean            threadMXBean;
    private static Field                   maxDirectedMemoryField;
    private static Field                   reservedDirectedMemoryField;
    /**
     * Lines logged since the last header; reset to 0 each time a header is written.
     */
    private AtomicInteger                  headerCount              = new AtomicInteger(0);

    public void start() {
        Thread monitor = new Thread() {
            @Override
            public void run() {
                try {
                    decimalformat = new DecimalFormat("#.##");
                    memoryMXBean = ManagementFactory.getMemoryMXBean();
                    threadMXBean = ManagementFactory.getThreadMXBean();
                    // Direct memory figures sit in static fields of java.nio.Bits and are read by
                    // reflection; setAccessible is needed because they are not public.
                    Class<?> clz = Class.forName("java.nio.Bits");
                    maxDirectedMemoryField = declaredField(clz, "maxMemory", "MAX_MEMORY");
                    maxDirectedMemoryField.setAccessible(true);
                    reservedDirectedMemoryField = declaredField(clz, "reservedMemory", "RESERVED_MEMORY");
                    reservedDirectedMemoryField.setAccessible(true);
                    while (true) {
                        // With period 20, calls 1 to 20 raise the count from 0 to 20 and call 21
                        // resets it and logs the header, so a header appears every 21 lines, about
                        // every 10.5 minutes.
                        printHeaderPeriodically(20);
                        SofaLogger.JVM_MONITOR_LOG.info(getJVMInfo());
                        sleep(30000);
                    }
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        };
        monitor.setDaemon(true);
        monitor.setName("JVM INFO");
        monitor.start();
    }

    /**
     * The field under its Java 8 name, else under its later name (the JVM needs
     * --add-opens java.base/java.nio=ALL-UNNAMED to read it).
     */
    private static Field declaredField(Class<?> clz, String name, String laterName)
                                                                                 throws NoSuchFieldException {
        try {
            return clz.getDeclaredField(name);
        } catch (NoSuchFieldException e) {
            // If the later name is missing too, its NoSuchFieldException propagates and the
            // monitor thread ends before logging anything.
            return clz.getDeclaredField(laterName);
        }
    }

    private void printHeaderPeriodically(int period) {
        if (headerCount.get() == period) {
            headerCount.set(0);
            SofaLogger.JVM_MONITOR_LOG.info(getHeader());
        } else {
            headerCount.incrementAndGet();
        }
    }

    private String getHeader() {
        return "(MemoryUsed,MemoryMax)(CurrentThreadCpuTime,DaemonThreadCount,ThreadCount,TotalStartedThreadCount)(ReservedDirectMemorySize,MaxDirectMemorySize)[The unit of memory size is MB]";
    }

    private String getJVMInfo() {
        MemoryUsage memoryUsage = memoryMXBean.getHeapMemoryUsage();
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append(formatValue(memoryUsage.getUsed())).append(SPLITTER);
        sb.append(formatValue(memoryUsage.getMax()));
        sb.append(")");

        sb.append("(");
        // This is the CPU time of the calling thread, here the monitor thread itself, shown in
        // seconds.
        sb.append(formatNanosecond(threadMXBean.getCurrentThreadCpuTime())).append(SPLITTER);
        sb.append(threadMXBean.getDaemonThreadCount()).append(SPLITTER);
        sb.append(threadMXBean.getThreadCount()).append(SPLITTER);
        sb.append(threadMXBean.getTotalStartedThreadCount());
        sb.append(")");

        sb.append(getDirectedMemoryInfo());

        return sb.toString();
    }

    private String getDirectedMemoryInfo() {
        StringBuilder sb = new StringBuilder();

        // Zero defaults mean a failed reflective read is logged as 0 MB rather than stopping the
        // loop.
        Long maxMemoryValue = 0l;
        Long reservedMemoryValue = 0l;

        try {
            maxMemoryValue = (Long) maxDirectedMemoryField.get(null);
            Object tmpReservedMemoryValue = reservedDirectedMemoryField.get(null);
            // The reserved counter may be an AtomicLong or a boxed long depending on the JDK; both
            // end up as the same Long.
            if (tmpReservedMemoryValue instanceof AtomicLong) {
                reservedMemoryValue = ((AtomicLong) tmpReservedMemoryValue).longValue();
            } else {
                reservedMemoryValue = (Long) tmpReservedMemoryValue;
            }
        } catch (Throwable ignored) {
        }

        sb.append("(");
        sb.append(formatValue(reservedMemoryValue)).append(SPLITTER);
        sb.append(formatValue(maxMemoryValue));
        sb.append(")");
        return sb.toString();
    }

    private static String formatValue(long value) {
        // Bytes to megabytes with at most two decimals: 268435456 gives "256", 1572864 gives
        // "1.5".
        Double tempValue = new Double(value) / 1024 / 1024;
        return decimalformat.format(tempValue);
    }

    private String formatNanosecond(long value) {
        // Nanoseconds to seconds: 2500000000 gives "2.5".
        Double tempValue = new Double(value) / 1000000000;
        return decimalformat.format(tempValue);
    }

}
