/*
 * Swaps the current thread's whole ThreadLocal map through reflection while carrying a few
 * per-thread values across the swap. The static block resolves the Thread map field, the map's
 * entry table, the Profiler's static ThreadLocal and ThreadLocal.set once.
 * clearThreadLocalIfNecessary drops the thread's map, and restoreThreadLocal installs a map
 * supplied by the caller. Both save the profiler value before the swap and put it back afterwards,
 * copy ReentrantReadWriteLock hold counters into the thread's new map, and set the given log
 * context. Errors in either method are caught as Throwable and logged under appName.
 */
package com.alipay.sofa.rpc.multideploy.process;

import com.alibaba.common.lang.diagnostic.Profiler;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.sofa.rpc.log.AlipayLogCodes;
import com.alipay.sofa.rpc.log.Log;
import com.alipay.sofa.rpc.log.LogFactory;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 线程ThreadLocal操作
 */
public class ThreadLocalHacker {

    private static final Log    LOGGER                              = LogFactory
                                                                        .getLog(ThreadLocalHacker.class);

    /**
     * Thread's private "threadLocals" field; setting it to null or to another map swaps all of the
     * thread's ThreadLocal values at once.
     */
    private static Field        threadLocalField                    = null;

    /**
     * The Profiler's static entryStack ThreadLocal, whose value is carried over each swap.
     */
    private static ThreadLocal  profilerThreadLocal;

    /**
     * ThreadLocal.set(Object), invoked reflectively to rebind the saved profiler value in the new
     * map.
     */
    private static Method       threadLocalMethod;

    /**
     * The map's "table" array of entries, scanned when hold counters are copied.
     */
    private static Field        tableField;

    /**
     * The entry "value" field, resolved from the first matching entry and then cached for later
     * calls.
     */
    private static Field        entryValueField;

    /**
     * 类加载时通过反射初始化必要变量
     */
    static {
        // If a step fails, that field and all later ones stay null and the error is only logged,
        // so later calls fail inside their own try blocks and log.
        try {
            threadLocalField = Thread.class.getDeclaredField("threadLocals");
            threadLocalField.setAccessible(true);
            // The type of the threadLocals field is the JDK map class, and its "table" field holds
            // the entries.
            tableField = threadLocalField.getType().getDeclaredField("table");
            tableField.setAccessible(true);

            Field f = Profiler.class.getDeclaredField("entryStack");
            f.setAccessible(true);
            // The field is static, so it is read with a null instance.
            profilerThreadLocal = (ThreadLocal) f.get(null);

            threadLocalMethod = ThreadLocal.class.getDeclaredMethod("set", Object.class);
            threadLocalMethod.setAccessible(true);
        } catch (Throwable e) {
            LOGGER.e(null, e, AlipayLogCodes.ERROR_INIT_THREADLOCAL_HACKER);
        }
    }

    /**
     * 清理当前线程的<code>threadLocals</code>线程局部变量，
     * 并设置profile与RPC日志环境，即设置<code>profilerThreadLocal</code>与log
     *
     * @param appName           应用名称
     * @param oldThreadLocalMap 初始化<code>threadLocals</code>时的Map对象
     * @param rpcLogContext     RPC日志环境
     */
    static void clearThreadLocalIfNecessary(String appName, Object oldThreadLocalMap,
                                            AbstractLogContext rpcLogContext) {

        // The profiler value is read before the map is dropped, because get() on the emptied
        // thread would no longer find it. The hold counters are then set into the fresh map that
        // ThreadLocal.set creates after the null, and the profiler value is rebound last.
        try {
            Thread curThread = Thread.currentThread();

            // 保存当前线程的timer
            Object timer = profilerThreadLocal.get();

            // 清理当前线程的threadLocals
            threadLocalField.set(curThread, null);

            // 重置原先的threadLocals中所有的ReentrantReadWriteLock$Sync$ThreadLocalHoldCounter
            if (oldThreadLocalMap != null) {
                // A null oldThreadLocalMap skips the copy, because a table cannot be read from a
                // null map.
                restoreReentrantReadWriteLockThreadLocal(oldThreadLocalMap);
            }

            // 设置RPC自定义的MDC log上下文
            AbstractLogContext.set(rpcLogContext);

            // 重新绑定profiler
            threadLocalMethod.invoke(profilerThreadLocal, new Object[] { timer });
        } catch (Throwable e) {
            LOGGER.e(appName, e, AlipayLogCodes.ERROR_CLEAN_THREADLOCAL);
        }
    }

    /**
     * 重置当前线程的<code>threadLocals</code>线程局部变量，以及设置profile与RPC日志环境
     *
     * @param appName         应用名称
     * @param newThreadLocals 初始化<code>threadLocals</code>时的Map对象
     * @param rpcLogContext   RPC日志环境
     */
    static void restoreThreadLocal(String appName, Object newThreadLocals,
                                   AbstractLogContext rpcLogContext) {

        // The steps follow the same order as in clearThreadLocalIfNecessary, but the counters come
        // from the map being replaced. The earlier profilerThreadLocal.get() also ensures the
        // thread has a map to save, because ThreadLocal.get creates one when none exists.
        try {
            Thread curThread = Thread.currentThread();

            //保存当前线程的timer
            Object timer = profilerThreadLocal.get();
            //保存当前线程new出的threadLocals
            Object curthreadLocals = threadLocalField.get(curThread);

            // 重置当前线程threadLocals
            threadLocalField.set(curThread, newThreadLocals);

            // 重置原先threadLocals中所有的ReentrantReadWriteLock$Sync$ThreadLocalHoldCounter
            restoreReentrantReadWriteLockThreadLocal(curthreadLocals);

            // 设置RPC自定义的MDC log上下文
            AbstractLogContext.set(rpcLogContext);

            // 重新绑定profiler
            threadLocalMethod.invoke(profilerThreadLocal, new Object[] { timer });

        } catch (Throwable e) {
            LOGGER.e(appName, e, AlipayLogCodes.ERROR_RESTORE_THREADLOCAL);
        }
    }

    /**
     * 重置线程当中的<code>ReentrantReadWriteLock$Sync$ThreadLocalHoldCounter</code>线程局部变量
     * @param threadLocals 初始化<code>threadLocals</code>时的Map对象
     */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private static void restoreReentrantReadWriteLockThreadLocal(Object threadLocals)
                                                                                     throws IllegalAccessException,
                                                                                     NoSuchFieldException {
        // Raw entry array; slots with no entry are null.
        Object[] entryObjs = (Object[]) tableField.get(threadLocals);

        for (Object entryObj : entryObjs) {
            if (entryObj != null) {
                // Each entry is a WeakReference to its ThreadLocal. get() returns null once that
                // ThreadLocal has been collected, and such stale entries are skipped.
                Object threadLocalObj = ((WeakReference) entryObj).get();
                if (threadLocalObj != null) {
                    ThreadLocal threadLocal = (ThreadLocal) threadLocalObj;

                    // The match is made by class name because the JDK hold-counter class is not
                    // accessible from here. Each lock has its own counter instance, so several
                    // entries can match.
                    if (threadLocal
                        .getClass()
                        .getName()
                        .equals(
                            "java.util.concurrent.locks.ReentrantReadWriteLock$Sync$ThreadLocalHoldCounter")) {
                        if (entryValueField == null) {
                            Field valueField = entryObj.getClass().getDeclaredField("value");
                            valueField.setAccessible(true);
                            entryValueField = valueField;
                        }
                        // set() writes into the map the current thread now has, not the table
                        // being scanned, so the same counter object moves over. For example, a
                        // read lock taken twice before the swap still shows a count of 2
                        // afterwards.
                        threadLocal.set(entryValueField.get(entryObj));
                    }
                }
            }
        }
    }
}
