/* Stand-in for the container kernel: what the host gives the plug-ins. */
package com.alipay.cloudengine.kernel.management;

import com.alipay.cloudengine.kernel.management.resource.GridDumper;
import com.alipay.cloudengine.kernel.management.resource.ListDumper;
import com.alipay.cloudengine.kernel.spi.management.Permission;
import com.alipay.cloudengine.kernel.spi.management.ReadClosure;
import com.alipay.cloudengine.kernel.spi.management.WriteClosure;

import java.util.concurrent.ThreadPoolExecutor;

/** A JDK thread pool as a monitored resource: its sizes (settable) and its live counters. */
public class ThreadPoolExecutorMonitor extends AbstractMonitor {

    private static final String[] STATIC_KEYS  = { "coreSize", "maxSize", "keepAliveTime" };
    private static final String[] DYNAMIC_KEYS = { "blockQueue", "active", "idle", "poolSize" };

    public ThreadPoolExecutorMonitor(String name, String type, ThreadPoolExecutor executor) {
        this(null, name, type, null, executor, DYNAMIC_KEYS);
    }

    public ThreadPoolExecutorMonitor(final String key, String name, String type, String owner,
                                     final ThreadPoolExecutor executor, String[] headers) {
        super(name, type);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return key;
            }
        }, "key", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return executor.getQueue().size();
            }
        }, "blockQueue", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return executor.getActiveCount();
            }
        }, "active", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return executor.getPoolSize() - executor.getActiveCount();
            }
        }, "idle", Permission.readonly);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return executor.getPoolSize();
            }
        }, "poolSize", Permission.readonly);
        put(new WriteClosure() {
            @Override
            public Object getValue() {
                return executor.getCorePoolSize();
            }

            @Override
            public void setValue(Object value) {
                executor.setCorePoolSize(Integer.parseInt(value.toString()));
            }
        }, "coreSize", Permission.writable);
        put(new WriteClosure() {
            @Override
            public Object getValue() {
                return executor.getMaximumPoolSize();
            }

            @Override
            public void setValue(Object value) {
                executor.setMaximumPoolSize(Integer.parseInt(value.toString()));
            }
        }, "maxSize", Permission.writable);
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                return executor.getKeepAliveTime(java.util.concurrent.TimeUnit.MILLISECONDS);
            }
        }, "keepAliveTime", Permission.readonly);
        setStaticDumper(new ListDumper(this, STATIC_KEYS));
        setDynamicDumper(new GridDumper(this, headers));
    }
}
