/*
 * Exposes a Jetty 6 BoundedThreadPool as a named CloudEngine resource of type RPC. Each attribute
 * is a closure registered by name in the constructor. The closure reads the live pool on every
 * access, and for the three limits it also writes to it. Queue size, total, active and idle counts
 * form the dynamic grid view. Max idle time and the max and min thread counts form the static list
 * and can be changed at runtime.
 */
package com.alipay.sofa.rpc.integration.res;

import com.alipay.cloudengine.kernel.management.AbstractMonitor;
import com.alipay.cloudengine.kernel.management.resource.GridDumper;
import com.alipay.cloudengine.kernel.management.resource.ListDumper;
import com.alipay.cloudengine.kernel.spi.management.Permission;
import com.alipay.cloudengine.kernel.spi.management.ReadClosure;
import com.alipay.cloudengine.kernel.spi.management.WriteClosure;

import java.lang.reflect.Field;
import java.util.List;

import org.mortbay.jetty.Connector;
import org.mortbay.thread.BoundedThreadPool;

/**
 * jetty的线程池数据抽象
 */
public class Jetty6ThreadPoolResMonitor extends AbstractMonitor {
    /** 资源名称 */
    public static final String RESOURCE_NAME = "jetty-threadpool";
    /**  资源类型 */
    private static final String RESOURCE_TYPE = "RPC";
    /** jetty的blockQueue */
    public static final String  BLOCKQUEUE    = "blockQueue";     // 阻塞队列大小
    public static final String  TOTAL         = "total";          // 获取当前线程数
    /** jetty的active线程数 */
    public static final String  ACTIVE        = "active";
    /** jetty的idle线程数 */
    public static final String  IDLE          = "idle";
    /** jetty线程的最大空闲时间 */
    public static final String  MAXIDLETIME   = "maxIdleTime";
    /** jetty允许的最大线程数 */
    public static final String  MAXTHREAD     = "maxThread";
    /** jetty最小的线程数 */
    public static final String  MINTHREAD     = "minThread";

    /**
     * Columns of the dynamic grid dump; total appears here, unlike in the console command's live
     * view.
     */
    private final String[]      headLine      = { BLOCKQUEUE, TOTAL, ACTIVE, IDLE };
    private final String[]      staticAttrs   = { MAXIDLETIME, MAXTHREAD, MINTHREAD };
    Connector[]                 connectors;

    /**
     * Constructor
     */
    public Jetty6ThreadPoolResMonitor(final BoundedThreadPool threadPool) {
        super(RESOURCE_NAME, RESOURCE_TYPE);
        try {
            // The queue size comes from the pool's private _queue field, looked up on the runtime
            // class of threadPool. If the field is absent or inaccessible, the stack trace is
            // printed and blockQueue is never registered, while the other attributes below are
            // still added.
            final Field f = threadPool.getClass().getDeclaredField("_queue");
            f.setAccessible(true);
            // 获取阻塞队列大小
            put(new ReadClosure() {
                @Override
                public Object getValue() {
                    Object object = null;
                    try {
                        // A null queue reads as 0, while a reflective failure on read yields the
                        // string N/A instead of a number.
                        List lis = (List) f.get(threadPool);
                        if (lis != null) {
                            object = lis.size();
                        } else {
                            object = 0;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        object = "N/A";
                    }
                    return object;
                }
            }, BLOCKQUEUE, Permission.readonly);
        } catch (Exception e) {
            e.printStackTrace();
        }
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                Object ret = null;
                try {
                    ret = threadPool.getThreads();
                } catch (Exception e) {
                    // Failures read as 0, so this column never surfaces an exception.
                    ret = 0;
                }
                return ret;
            }
        }, TOTAL, Permission.readonly);
        // 获取活跃线程数
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                Object ret = null;
                try {
                    // Active threads are derived as total minus idle; for example, 20 threads with
                    // 5 idle gives 15.
                    ret = threadPool.getThreads() - threadPool.getIdleThreads();
                } catch (Exception e) {
                    ret = 0;
                }
                return ret;
            }
        }, ACTIVE, Permission.readonly);
        // 获取空闲线程数
        put(new ReadClosure() {
            @Override
            public Object getValue() {
                // Unlike the other counters, this read has no fallback, so any exception reaches
                // the caller.
                return threadPool.getIdleThreads();
            }
        }, IDLE, Permission.readonly);
        // 获取线程的最大空闲时间
        put(new WriteClosure() {
            @Override
            public Object getValue() {
                return threadPool.getMaxIdleTimeMs();
            }

            @Override
            public void setValue(Object val) {
                // The new value is parsed from its string form, so "30000" becomes 30000. A
                // non-numeric value throws NumberFormatException before the setter runs, leaving
                // the pool unchanged.
                threadPool.setMaxIdleTimeMs(Integer.valueOf(val.toString()));
            }
        }, MAXIDLETIME, Permission.writable);

        // 获取线程最大线程数
        put(new WriteClosure() {
            @Override
            public Object getValue() {
                return threadPool.getMaxThreads();
            }

            @Override
            public void setValue(Object val) {
                // Same parsing as for max idle time; how the pool reacts to the new maximum is up
                // to the pool itself.
                threadPool.setMaxThreads(Integer.valueOf(val.toString()));
            }
        }, MAXTHREAD, Permission.writable);
        // 获取最小线程数目
        put(new WriteClosure() {
            @Override
            public Object getValue() {
                return threadPool.getMinThreads();
            }

            @Override
            public void setValue(Object val) {
                threadPool.setMinThreads(Integer.valueOf(val.toString()));
            }
        }, MINTHREAD, Permission.writable);

        // The static dumper lists the three writable limits, and the dynamic dumper prints the
        // live counters as a grid.
        this.setStaticDumper(new ListDumper(this, staticAttrs));
        this.setDynamicDumper(new GridDumper(this, headLine));

    }

}
