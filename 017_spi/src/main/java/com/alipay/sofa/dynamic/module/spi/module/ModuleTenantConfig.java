/*
 * Converts tenant properties into resource limits: heap megabytes into bytes, and CPU percentage
 * into a quota per 100000-unit period.
 */
package com.alipay.sofa.dynamic.module.spi.module;

import java.util.Properties;

public class ModuleTenantConfig {
    public static final int CPU_DEFAULT_PERIOD = 100000;

    private static final String HEAP_SIZE_KEY = "heap_size";
    private static final long HEAP_SIZE_UNIT = 1024 * 1024;
    private static final String CPU_PERCENTAGE_KEY = "cpu_percentage";

    private long heapSize;
    private int cpuQuota;

    private int configHeapSize;
    private int configCpuPercentage;

    /**
     * Both keys must be present and hold integers; a missing key yields null, and Integer.parseInt
     * then throws NumberFormatException.
     */
    public ModuleTenantConfig(Properties properties) {
        this.configHeapSize = Integer.parseInt(properties.getProperty(HEAP_SIZE_KEY));
        this.configCpuPercentage = Integer.parseInt(properties.getProperty(CPU_PERCENTAGE_KEY));

        // The product is computed as a long, so 512 becomes 536870912 without int overflow.
        this.heapSize = configHeapSize * HEAP_SIZE_UNIT;
        // Integer arithmetic: 50 gives 50 * 100000 / 100 = 50000; the product exceeds int range
        // for values above 21474.
        this.cpuQuota = this.configCpuPercentage * CPU_DEFAULT_PERIOD / 100;
    }

    public long getHeapSize() {
        return heapSize;
    }

    public int getCpuQuota() {
        return cpuQuota;
    }

    public int getConfigHeapSize() {
        return configHeapSize;
    }

    public int getConfigCpuPercentage() {
        return configCpuPercentage;
    }
}
