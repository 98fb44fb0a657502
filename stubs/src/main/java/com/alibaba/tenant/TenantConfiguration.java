/* Stand-in for the multi-tenant JVM API: the limits a tenant container is created with. This JVM
   cannot enforce them; they are kept for the container. */
package com.alibaba.tenant;

public class TenantConfiguration {

    private long maxHeap   = -1;
    private int  cpuPeriod = -1;
    private int  cpuQuota  = -1;

    public TenantConfiguration limitHeap(long maxHeap) {
        this.maxHeap = maxHeap;
        return this;
    }

    public TenantConfiguration limitCpuCfs(int period, int quota) {
        this.cpuPeriod = period;
        this.cpuQuota = quota;
        return this;
    }

    public long getMaxHeap() {
        return maxHeap;
    }

    public int getCpuPeriod() {
        return cpuPeriod;
    }

    public int getCpuQuota() {
        return cpuQuota;
    }
}
