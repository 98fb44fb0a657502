/* Stand-in for the multi-tenant JVM API: a container runs tasks on the calling thread with itself
   attached as the current tenant, until it is destroyed. */
package com.alibaba.tenant;

public class TenantContainer {

    private static final ThreadLocal<TenantContainer> CURRENT = new ThreadLocal<TenantContainer>();

    private final TenantConfiguration configuration;

    private volatile boolean          destroyed;

    private TenantContainer(TenantConfiguration configuration) {
        this.configuration = configuration;
    }

    public static TenantContainer create(TenantConfiguration configuration) {
        return new TenantContainer(configuration);
    }

    public static TenantContainer current() {
        return CURRENT.get();
    }

    public void run(Runnable task) {
        if (destroyed) {
            throw new IllegalStateException("tenant container is destroyed");
        }
        TenantContainer previous = CURRENT.get();
        CURRENT.set(this);
        try {
            task.run();
        } finally {
            CURRENT.set(previous);
        }
    }

    public void destroy() {
        destroyed = true;
    }

    public TenantConfiguration getConfiguration() {
        return configuration;
    }
}
