/*
 * Once the application has started, and if the configuration enables it, this listener starts one
 * background thread. That thread logs CPU load, free memory ratio and free disk ratio to the
 * system digest log at a fixed interval. Two properties set the switch and the interval, and each
 * has a primary key with a fallback key. The atomic flag ensures at most one thread per listener
 * instance, even if the start event is delivered more than once.
 */
package com.alipay.sofa.runtime.alipaycomp.ceintegration;

import com.alipay.sofa.runtime.log.SofaLogger;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener;
import com.google.inject.Singleton;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@Singleton
public class SystemInfoDigestListener implements SofaRuntimeEventListener {

    /**
     * Set once and never reset, so a later start event cannot start a second thread.
     */
    private final AtomicBoolean systemInfoThreadStarted = new AtomicBoolean(false);

    /*
     * (non-Javadoc)
     * @see com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener#support(com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent)
     */
    public boolean support(SofaRuntimeEvent event) {
        return event.getEventType() == SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED;
    }

    /*
     * (non-Javadoc)
     * @see com.alipay.sofa.runtime.spi.event.SofaRuntimeEventListener#handleEvent(com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent)
     */
    public void handleEvent(SofaRuntimeEvent event) {
        startSystemInfoDigestLog(event);
    }

    /**
     * start system info digest log
     */
    private void startSystemInfoDigestLog(SofaRuntimeEvent event) {
        if (!enableSystemInfoDigest(event)) {
            return;
        }

        // Fast exit when the flag is already set. The compareAndSet below still decides the race
        // between concurrent callers.
        if (systemInfoThreadStarted.get()) {
            return;
        }

        if (systemInfoThreadStarted.compareAndSet(false, true)) {
            // get cycle time
            String cycleTimeValue = getSystemInfoDigestCycleTime(event);
            // Stays 0 when the value is missing, empty or not a number. SystemInfoStat turns that
            // into 1 second; for example, "abc" gives 0 and then 1.
            int cycleTime = 0;
            try {
                if (cycleTimeValue != null && cycleTimeValue.length() > 0) {
                    cycleTime = Integer.parseInt(cycleTimeValue);
                }
            } catch (NumberFormatException e) {
                SofaLogger.DEFAULT_LOG.error("number format error, ", e);
            }

            // start thread
            new Thread(new SystemInfoStat(cycleTime), "System-Info-Digest-Thread").start();
        }
    }

    /**
     * Runnable that writes one digest line per interval until an exception (including interruption
     * during sleep) ends the loop.
     */
    private static class SystemInfoStat implements Runnable {
        private static final OperatingSystemMXBean operatingSystemMXBean = ManagementFactory.getOperatingSystemMXBean();

        /**
         * The disk ratio is measured on the partition that holds the user's home directory.
         */
        private static final File userHome = new File(System.getProperty("user.home"));

        private int                               logInterval = 1;

        public SystemInfoStat(int logInterval) {
            // Clamps non-positive intervals to 1 second; for example, 0 or -5 become 1, while 30
            // stays 30.
            if (logInterval < 1) {
                this.logInterval = 1;
            } else {
                this.logInterval = logInterval;
            }
        }

        public void run() {
            try {
                while (true) {
                    // print system info digest
                    SofaLogger.SYSTEM_DIGEST_LOG.info(getSystemInfo());

                    // sleep logInterval second to update info
                    TimeUnit.SECONDS.sleep(logInterval);
                }
            } catch (Exception e) {
                SofaLogger.DEFAULT_LOG.error("system info digest error, ", e);
            }
        }

        /**
         * Builds "load memory disk", each to two decimals. Load is the one-minute system load
         * average, which the JDK reports as negative when unavailable, for example "-1.00". Memory
         * and disk are free-to-total fractions. For example, 4 GB free of 16 GB gives "0.25". The
         * memory figures need the com.sun.management subinterface, so the cast depends on the JVM
         * providing it.
         */
        private String getSystemInfo() {
            // cpu
            String cpuLoad = String.format("%.2f", operatingSystemMXBean.getSystemLoadAverage());
            // memory
            String memoryPercentage = String
                .format(
                    "%.2f",
                    ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean)
                        .getFreePhysicalMemorySize()
                            * 1.0D
                            / ((com.sun.management.OperatingSystemMXBean) operatingSystemMXBean)
                                .getTotalPhysicalMemorySize());
            // disk
            String diskPercentage = String.format("%.2f", userHome.getFreeSpace() * 1.0D
                                                          / userHome.getTotalSpace());

            return cpuLoad + " " + memoryPercentage + " " + diskPercentage;
        }
    }

    /**
     * Enable system info digest
     */
    private boolean enableSystemInfoDigest(SofaRuntimeEvent event) {
        // An explicitly set primary key wins and must be exactly "true" (case-sensitive). So
        // "TRUE" there disables the digest, while "TRUE" under the fallback key enables it.
        String enableSystemInfoDigest = event.sofaRuntimeContext.getAppConfiguration()
                .getPropertyValue("enable_system_info_digest");
        if (enableSystemInfoDigest != null) {
            return enableSystemInfoDigest.equals("true");
        } else {
            return "true".equalsIgnoreCase(event.sofaRuntimeContext.getAppConfiguration()
                    .getPropertyValue("sofa_runtime_enable_system_info_digest"));
        }
    }

    /**
     * get system info digest cycle time
     */
    public String getSystemInfoDigestCycleTime(SofaRuntimeEvent event) {
        // Same precedence as the switch: the primary key is returned whenever it is set, even if
        // empty, and the fallback key is used otherwise.
        String systemInfoDigestCycleTime = event.sofaRuntimeContext.getAppConfiguration()
                .getPropertyValue("system_info_digest_cycle_time");
        if (systemInfoDigestCycleTime != null) {
            return systemInfoDigestCycleTime;
        } else {
            return event.sofaRuntimeContext.getAppConfiguration().getPropertyValue(
                    "sofa_runtime_system_info_digest_cycle_time");
        }
    }

    @Override
    public int getOrder() {
        return 0;
    }

}
