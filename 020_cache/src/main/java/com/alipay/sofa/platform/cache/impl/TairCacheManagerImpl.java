/*
 * Wraps a Tair client so callers can read, write, delete, batch-read and count cached objects
 * under one namespace. Each operation converts keys and values through the Convertor, times the
 * call, writes one line to the operation digest log, and updates the shared StoreStats counters.
 * init() must run after the client, namespace and monitor period are set. It builds the counters
 * and a one-thread daemon scheduler that writes per-operation totals, hit ratio and error counts
 * to the digest log every period. Disabled caching and null keys short-circuit before the client
 * is touched.
 */
package com.alipay.sofa.platform.cache.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMReturn;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.alipay.sofa.platform.cache.performance.statistics.StoreStats;
import com.alipay.sofa.platform.cache.performance.statistics.SystemTime;
import com.alipay.sofa.platform.cache.performance.statistics.Time;
import com.alipay.sofa.platform.cache.performance.statistics.Tracked;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;
import com.taobao.tair.impl.DefaultTairManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * TairCacheManagerImpl.java<br>
 * <code>
 * <pre>
 * 功能:对tair操作(put,get,delete,mget)的轻封装,并记录摘要日志与性能统计.
 * </pre>
 * </code>
 */
public class TairCacheManagerImpl implements TBCacheManager {
    /** 日志记录 */
    private static final Logger     logger                  = Logger
                                                                .getLogger(TairCacheManagerImpl.class);
    /** 摘要日志记录 */
    private static final Logger     digest_logger            = Logger
                                                                .getLogger("TAIR-DIGEST");
    /** 操作摘要日志记录 */
    private static final Logger     digestOperationLogger   = Logger
                                                                .getLogger("TAIR-OPERATION-DIGEST");

    /** 封装的tair client **/
    DefaultTairManager              tairManager;
    /**
     * Declared but not read or written by any method in this class.
     */
    private String                  dataId                  = null;
    private String                  uid                     = null;
    /**
     * Passed as the first argument to every client call and printed in every digest line, so
     * setNamespace must be called before any operation.
     */
    int                             namespace;

    /** Tair client objct与byte[]转换器 **/
    private Convertor               convertor;

    /** 缓存开关，默认为打开 **/
    private boolean                 cacheEnabled            = true;

    /**
     * Assigned only in init(), so any read, write or delete that records timing needs init() to
     * have run first. It is shared between request threads and the scheduler thread that reads the
     * counts.
     */
    private StoreStats              stats;

    /** 监控间隔周期 **/
    private int                     monitorPeriodSec        = 1;

    /** 调度线程池 **/
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * Clock used only in storeStatSnapShort to turn the first snapshot's wall-clock start into a
     * delay.
     */
    private Time                    time;

    /**
     * 系统初始化方法<br>
     * 初始化系统所需要的内部对象
     */
    public synchronized void init() {

        // Order matters here: stats, scheduler and time must all be assigned before
        // storeStatSnapShort, which schedules on the scheduler, reads time and hands stats to the
        // task.
        stats = new StoreStats();
        this.scheduler = new SchedulerThreadPool(1);
        time = SystemTime.INSTANCE;

        // The snapshot task reads tairManager and namespace on every run, so both should be set
        // before init() is called. monitorPeriodSec is read once here, so changing it later has no
        // effect on the schedule.
        this.storeStatSnapShort(stats);
    }

    /**
     * 调度线程池<br>
     * 
     */
    private static class SchedulerThreadPool extends
            ScheduledThreadPoolExecutor {
        /**
         * Every thread this pool creates is a daemon, so a running snapshot schedule does not keep
         * the JVM alive.
         */
        public SchedulerThreadPool(int numThreads) {
            super(numThreads, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true);
                    // Each thread is named after the class of the Runnable handed to the factory.
                    thread.setName(r.getClass().getName());
                    return thread;
                }
            });
        }
    }

    /**
     * 定时任务，打印group相关信息<br>
     * 
     */
    private void storeStatSnapShort(StoreStats stats) {

        // Builds today's midnight plus monitorPeriodSec seconds as the first run time. For
        // example, at 10:00 with a 1-second period the start is 00:00:01 today, which lies in the
        // past.
        GregorianCalendar cal = new GregorianCalendar();
        cal.add(Calendar.DAY_OF_YEAR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, monitorPeriodSec);
        cal.set(Calendar.MILLISECOND, 0);
        Date startTime = cal.getTime();

        class StoreStatSnapShort implements Runnable {
            private StoreStats stats;

            StoreStatSnapShort(StoreStats stats) {
                this.stats = stats;
            }

            public void run() {
                // The whole snapshot is skipped unless INFO is enabled on the digest logger. When
                // it runs, each line has the form group_namespace(count,avgMs,throughput) for one
                // tracked operation.
                if (digest_logger.isInfoEnabled()) {
                    digest_logger.info(new StringBuilder().append("[PutInfo_")
                            .append(tairManager.getGroupName()).append("_")
                            .append(namespace)
                            .append("(")
                            .append(stats.getCount(Tracked.PUT))
                            .append(",")
                            .append(stats.getAvgTimeInMs(Tracked.PUT))
                            .append(",")
                            .append(stats.getThroughput(Tracked.PUT))
                            .append(")]").toString());
                    digest_logger.info(new StringBuilder().append("[GetInfo_")
                            .append(tairManager.getGroupName()).append("_")
                            .append(namespace)
                            .append("(")
                            .append(stats.getCount(Tracked.GET))
                            .append(",")
                            .append(stats.getAvgTimeInMs(Tracked.GET))
                            .append(",")
                            .append(stats.getThroughput(Tracked.GET))
                            .append(")]").toString());
                    digest_logger.info(new StringBuilder().append("[DelInfo_")
                            .append(tairManager.getGroupName()).append("_")
                            .append(namespace)
                            .append("(")
                            .append(stats.getCount(Tracked.DELETE))
                            .append(",")
                            .append(stats.getAvgTimeInMs(Tracked.DELETE))
                            .append(",")
                            .append(stats.getThroughput(Tracked.DELETE))
                            .append(")]").toString());

                    // Skipping the line when GET is zero avoids dividing by zero in the hit ratio.
                    if (stats.getCount(Tracked.GET) != 0) {
                        digest_logger
                                .info(new StringBuilder()
                                        .append("[CacheHitInfo_")
                                        .append(tairManager.getGroupName())
                                        .append("_")
                                        .append(namespace)
                                        .append("(")
                                        .append(0)
                                        .append(",")
                                        .append(stats.getCount(Tracked.NOHIT))
                                        .append(",")
                                        .append(1
                                                - stats
                                                        .getCount(Tracked.NOHIT)
                                                * 1.0f
                                                / stats.getCount(Tracked.GET))
                                        .append(")]").toString());
                    }
                    digest_logger.info(new StringBuilder()
                            .append("[ExceptionInfo_")
                            .append(tairManager.getGroupName()).append("_")
                            .append(namespace)
                            .append("(")
                            .append(0)
                            .append(",")
                            .append(0)
                            .append(",")
                            .append(stats.getCount(Tracked.EXCEPTION))
                            .append(")]").toString());

                }
            }

        }

        // A negative delay is clamped to zero by Math.max, so in the example above the first
        // snapshot runs immediately and then repeats every monitorPeriodSec * 1000 ms. The long
        // literal keeps the multiplication in long arithmetic.
        scheduler.scheduleAtFixedRate(new StoreStatSnapShort(stats), Math.max(
                0, startTime.getTime() - time.getMilliseconds()),
                monitorPeriodSec * 1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * 判断缓存是否可用
     * 
     * @return 缓存是否可用
     */
    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * 设置缓存是否可用
     * 
     * @param cacheEnabled
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    /**
     * Decrements a counter stored under the key. The client result is returned as is, and no
     * StoreStats entry is recorded for either success or failure.
     */
    @Override
    public Result<Integer> decr(Object key, int value, int defaultValue,
                                int expireTime) {

        Result<Integer> rv = null;
        // A disabled cache and a null key both return INVALIDARG, so the caller cannot tell the
        // two apart from the result code.
        if (!isCacheEnabled()) {
            return new Result<Integer>(ResultCode.INVALIDARG);
        }

        if (key == null) {
            return new Result<Integer>(ResultCode.INVALIDARG);
        }
        long start = System.nanoTime();
        try {
            rv = tairManager.decr(namespace, convertor.convertKey(key), value,
                    defaultValue, expireTime);

            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Decr(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(rv.getRc().getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
        } catch (TDBMBaseException e) {
            // A TDBMBaseException here can only come from key conversion or the client call. It is
            // logged and mapped to SERIALIZEERROR instead of being rethrown.
            logger.error(e.getMessage());
            rv = new Result<Integer>(ResultCode.SERIALIZEERROR);
        }

        return rv;
    }

    /**
     * Mirrors decr: the same guards, the same SERIALIZEERROR mapping, and no stats recording.
     */
    @Override
    public Result<Integer> incr(Object key, int value, int defaultValue,
                                int expireTime) {

        Result<Integer> rv = null;
        if (!isCacheEnabled()) {
            return new Result<Integer>(ResultCode.INVALIDARG);
        }

        if (key == null) {
            return new Result<Integer>(ResultCode.INVALIDARG);
        }
        long start = System.nanoTime();
        try {
            rv = tairManager.incr(namespace, convertor.convertKey(key), value,
                    defaultValue, expireTime);

            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Incr(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(rv.getRc().getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            rv = new Result<Integer>(ResultCode.SERIALIZEERROR);
        }

        return rv;
    }

    @Override
    public Object getObject(Object key) {
        // Expire 0 selects the plain client get without an expire argument.
        return this.getObject(key, 0);
    }

    /**
     * Returns the deserialized value, or null on a miss, a disabled cache, a null key, a server
     * error or a conversion failure. A null result therefore does not say which of these happened.
     */
    @Override
    public Object getObject(Object key, int expire) {

        Object obj = null;
        if (!isCacheEnabled()) {
            return obj;
        }

        if (key == null) {
            return obj;
        }
        long start = System.nanoTime();
        try {
            Result<DataEntry> result = null;

            // 如果expire大于0,使用带过期时间的查询
            if (expire > 0) {
                result = tairManager.get(namespace, convertor.convertKey(key),
                        expire);
            } else {
                result = tairManager.get(namespace, convertor.convertKey(key));
            }

            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Get(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(result.getRc().getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }

            // On a hit, conversion happens before recordTime, so GET time includes
            // deserialization. A successful call with a null entry counts as both GET and NOHIT.
            if (result.isSuccess()) {
                DataEntry entry = (DataEntry) result.getValue();

                if (entry != null) {
                    Object val = entry.getValue();
                    obj = convertor.bytes2Object((byte[]) val);
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                } else {
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                    stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                }
            } else {
                // A failed call counts as a miss. DATAEXPIRED is the one failure code that is
                // neither logged as an error nor counted in EXCEPTION.
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                // 数据过期不记录为异常
                if (!(result.getRc() == ResultCode.DATAEXPIRED)) {
                    logger.error(result.getRc().getMessage());
                    stats.recordTime(Tracked.EXCEPTION, System.nanoTime()
                            - start);
                }
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            // Conversion errors count as both EXCEPTION and NOHIT but not as GET, so they lower
            // the hit ratio only through the NOHIT count.
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
        }

        return obj;
    }

    @Override
    public List<DataEntry> mgetObject(List<? extends Object> keys) {
        return this.mgetObject(keys, 0);
    }

    /**
     * Returns null when the cache is disabled or the key list is null or empty. On server failure
     * or a conversion error it returns an empty list, so null and empty mean different things to
     * callers.
     */
    @Override
    public List<DataEntry> mgetObject(List<? extends Object> keys, int expire) {
        List<DataEntry> result = new ArrayList<DataEntry>();
        List<Object> convertorkey = new ArrayList<Object>();
        if (!isCacheEnabled()) {
            return null;
        }

        if (keys == null || keys.size() <= 0) {
            return null;
        }
        long start = System.nanoTime();
        try {
            // Keys are converted in list order. If any conversion throws, the client is never
            // called and the method returns the still-empty result list.
            for (int i = 0; i < keys.size(); i++) {
                convertorkey.add(convertor.convertKey(keys.get(i)));
            }

            Result<List<DataEntry>> resulttmp = null;

            resulttmp = tairManager.mget(namespace, convertorkey);
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Get(")
                        .append(namespace).append(",").append("key count:")
                        .append(convertorkey.size()).append(" result count:")
                        .append(resulttmp.getValue() == null ? 0 : resulttmp.getValue().size()).append(",")
                        .append(resulttmp.getRc().getCode()).append(",")
                        .append(resulttmp.getRc().getMessage()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }

            // PARTSUCC is handled like success, so the entries that were found are returned even
            // when some keys were missing.
            if (!resulttmp.isSuccess()
                    && (resulttmp.getRc() != ResultCode.PARTSUCC)) {
                stats.recordTime(Tracked.NOHIT, System.nanoTime()
                        - start);

                // 数据过期不记录为异常
                if (!(resulttmp.getRc() == ResultCode.DATAEXPIRED)) {
                    logger.error(resulttmp.getRc().getMessage());
                    stats.recordTime(Tracked.EXCEPTION, System
                            .nanoTime() - start);
                }
                return result;
            } else {
                List<DataEntry> entry = (List) resulttmp.getValue();

                if ((entry != null) && (entry.size() > 0)) {
                    for (int i = 0; i < entry.size(); i++) {
                        // Each returned entry is rebuilt with only the converted key object and
                        // value object. It may be fewer than the requested keys, and it follows
                        // the order of the client's list.
                        result.add(new DataEntry(convertor
                                .keybytes2Object((byte[]) entry.get(i)
                                        .getKey()), convertor
                                .bytes2Object((byte[]) entry.get(i).getValue())));
                    }
                    stats.recordTime(Tracked.GET, System.nanoTime()
                            - start);
                } else {
                    stats.recordTime(Tracked.GET, System.nanoTime()
                            - start);
                    stats.recordTime(Tracked.NOHIT, System.nanoTime()
                            - start);

                }
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime()
                    - start);
            stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
        }
        return result;
    }

    /**
     * Unlike getObject, this returns the client's Result itself, so the return code and entry
     * metadata reach the caller. Only the entry's value is swapped for the deserialized object.
     */
    @Override
    public Result<DataEntry> getObjectWithVersionInfo(Object key) {

        Result<DataEntry> result = null;
        DataEntry entry = null;
        if (!isCacheEnabled()) {
            return new Result<DataEntry>(ResultCode.INVALIDARG);
        }
        if (key == null) {
            return new Result<DataEntry>(ResultCode.INVALIDARG);
        }
        long start = System.nanoTime();
        try {
            result = tairManager.get(namespace, convertor.convertKey(key));

            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Get(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(result.getRc().getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }

            if (result.isSuccess()) {
                entry = (DataEntry) result.getValue();
                if (entry != null) {
                    Object val = entry.getValue();
                    // The entry is changed in place, so the returned Result holds the object form
                    // rather than the raw bytes.
                    val = convertor.bytes2Object((byte[]) val);
                    // 将返回entry的值替换为反序列化后的对象
                    entry.setValue(val);
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                } else {
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                    stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                }
            } else {
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                // 数据过期不记录为异常
                if (!(result.getRc() == ResultCode.DATAEXPIRED)) {
                    logger.error(result.getRc().getMessage());
                    stats.recordTime(Tracked.EXCEPTION, System.nanoTime()
                            - start);
                }
            }

            return result;
        } catch (TDBMBaseException e) {
            stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            // Conversion errors become a fresh SERIALIZEERROR result with no entry. The miss and
            // the exception are both counted.
            return new Result<DataEntry>(ResultCode.SERIALIZEERROR);
        }
    }

    @Override
    public Object getObjectException(Object key) throws TDBMBaseException {
        return getObjectException(key, 0);
    }

    /**
     * Has no try block, so a TDBMBaseException from key or value conversion goes straight to the
     * caller. A non-expired server failure is also thrown as a TDBMBaseException carrying the
     * result message.
     */
    @Override
    public Object getObjectException(Object key, int expire)
            throws TDBMBaseException {

        Object obj = null;
        if (!isCacheEnabled()) {
            return obj;
        }

        if (key == null) {
            return obj;
        }
        long start = System.nanoTime();

        Result<DataEntry> result = null;

        // 如果expire大于0,使用带过期时间的查询
        if (expire > 0) {
            result = tairManager.get(namespace, convertor.convertKey(key),
                    expire);

        } else {
            result = tairManager.get(namespace, convertor.convertKey(key));

        }

        if (digestOperationLogger.isInfoEnabled()) {
            digestOperationLogger.info(new StringBuilder().append("[Get(")
                    .append(namespace).append(",").append(key).append(",")
                    .append(result.getRc().getCode()).append(",")
                    .append((System.nanoTime() - start) / 1000000)
                    .append(")]").toString());
        }

        if (result.isSuccess()) {
            DataEntry entry = (DataEntry) result.getValue();

            if (entry != null) {
                // Here GET is recorded before deserialization, so the time excludes conversion,
                // unlike in getObject.
                stats.recordTime(Tracked.GET, System.nanoTime() - start);
                Object val = entry.getValue();
                obj = convertor.bytes2Object((byte[]) val);

            } else {
                stats.recordTime(Tracked.GET, System.nanoTime() - start);
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);

            }
        } else {
            // 数据过期不记录为异常
            if (!(result.getRc() == ResultCode.DATAEXPIRED)) {
                logger.error(result.getRc().getMessage());
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);

                throw new TDBMBaseException(result.getRc().getMessage());
            }
        }
        return obj;

    }

    @Override
    public Object getObjectWithExpire(Object key, int expire) {
        return getObject(key, expire);
    }

    @Override
    public ResultCode putObjectModifyDate(Object key, Object data, long modifyTime) {
        // Delegates with version 0 and expireTime 0.
        return this.putObjectModifyDate(key, data, modifyTime, 0, 0);
    }

    @Override
    public ResultCode putObjectModifyDate(Object key, Object data,
                                          long modifyTime, int expireTime) {

        // Delegates with version 0, keeping the caller's expireTime.
        return putObjectModifyDate(key, data, modifyTime, 0, expireTime);
    }

    /**
     * put object to cache with modify time
     *
     * @param key
     *            cache key
     * @param data
     *            cache value
     * @param modifyTime
     *            modify time, must not be negative
     * @param version
     *            data version
     * @param expireTime
     *            expire time
     * @return put result
     */
    @Override
    public ResultCode putObjectModifyDate(Object key, Object data,
                                          long modifyTime, int version,
                                          int expireTime) {

        boolean success = false;
        ResultCode rc = null;
        if (!isCacheEnabled()) {
            return ResultCode.INVALIDARG;
        }
        // A negative modifyTime is rejected as INVALIDARG before anything is converted or sent.
        if (key == null || data == null || modifyTime < 0) {
            return ResultCode.INVALIDARG;
        }

        long start = System.nanoTime();
        try {
            rc = tairManager.putModifyDate(namespace,
                    convertor.convertKey(key), convertor.convertData(data),
                    modifyTime, version, expireTime);
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Put(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(expireTime).append(",")
                        .append("ModifyTime:").append(modifyTime).append(",")
                        .append(rc.getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
            // Only success adds to PUT. A version conflict (VERERROR) and any other failure both
            // count as EXCEPTION and are logged with the key, under different reason text.
            if (rc.isSuccess()) {
                success = true;
                stats.recordTime(Tracked.PUT, System.nanoTime() - start);
            } else if (ResultCode.VERERROR.equals(rc)) {
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                logger
                        .error(new StringBuilder()
                                .append("cache: method=put_error,reason=version_error,key=")
                                .append(key).toString());
            } else {
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                logger.error(new StringBuilder()
                        .append("cache: method=put_error,reason=").append(
                                rc.getMessage()).append(",key=").append(key)
                        .toString());
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            // Conversion failures return SERIALIZEERROR instead of rethrowing, so callers only see
            // result codes.
            return ResultCode.SERIALIZEERROR;
        }
        return rc;

    }

    @Override
    public boolean putObject(Object key, Object data) {
        // Plain put is a put with expire 0. Inside, version 0 is always sent to the client.
        return this.putObjectWithExpire(key, data, 0);
    }

    /**
     * Collapses the client's result code to a boolean. Version conflicts, other server failures
     * and conversion errors all return false and differ only in the error log.
     */
    @Override
    public boolean putObjectWithExpire(Object key, Object data, int expire) {

        boolean success = false;
        if (!isCacheEnabled()) {
            return false;
        }
        if ((key == null) || (data == null)) {
            return false;
        }
        long start = System.nanoTime();
        try {
            ResultCode rc = tairManager.put(namespace,
                    convertor.convertKey(key), convertor.convertData(data), 0,
                    expire);
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Put(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(expire).append(",").append(rc.getCode())
                        .append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
            if (rc.isSuccess()) {
                success = true;
                stats.recordTime(Tracked.PUT, System.nanoTime() - start);
            } else if (ResultCode.VERERROR.equals(rc)) {
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                logger
                        .error(new StringBuilder()
                                .append("cache: method=put_error,reason=version_error,key=")
                                .append(key).toString());
            } else {
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                logger.error(new StringBuilder()
                        .append("cache: method=put_error,reason=").append(
                                rc.getMessage()).append(",key=").append(key)
                        .toString());
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);

        }

        return success;
    }

    /**
     * Passes the caller's version through to the client and returns the raw code. Any non-success
     * code is counted as EXCEPTION without an error log line, and conversion failures return
     * SERIALIZEERROR.
     */
    @Override
    public ResultCode putObjectExpireResultCode(Object key, Object data,
                                                int version, int expire) {

        ResultCode rc = null;
        if (!isCacheEnabled()) {
            return ResultCode.INVALIDARG;
        }
        if ((key == null) || (data == null)) {
            return ResultCode.INVALIDARG;
        }
        long start = System.nanoTime();
        try {
            rc = tairManager.put(namespace, convertor.convertKey(key),
                    convertor.convertData(data), version, expire);
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Put(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(version).append(",").append(expire)
                        .append(",").append(rc.getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
            if (rc.isSuccess()) {
                stats.recordTime(Tracked.PUT, System.nanoTime() - start);
            } else {
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            return ResultCode.SERIALIZEERROR;
        }
        return rc;

    }

    /**
     * Returns true only when the client reports success. Only success adds to DELETE, a
     * non-success code records nothing in stats, and conversion errors count as EXCEPTION and
     * return false.
     */
    @Override
    public boolean removeObject(Object key) {

        boolean success = false;
        if (!isCacheEnabled()) {
            return false;
        }
        if (key == null) {
            return false;
        }
        long start = System.nanoTime();
        try {
            ResultCode rc = tairManager.delete(namespace,
                    convertor.convertKey(key));
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Del(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(rc.getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
            if (rc.isSuccess()) {
                success = true;
                stats.recordTime(Tracked.DELETE, System.nanoTime() - start);
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
        }

        return success;
    }

    public void setTairManager(TairManager tairManager) {
        // The cast throws ClassCastException unless the given manager is a DefaultTairManager,
        // since the field's type and getGroupName rely on that class.
        this.tairManager = (DefaultTairManager) tairManager;
    }

    public void setTairManager(DefaultTairManager tairManager) {
        this.tairManager = tairManager;
    }

    public void setConvertor(Convertor convertor) {
        this.convertor = convertor;
    }

    public void setNamespace(int namespace) {
        this.namespace = namespace;
    }

    /**
     * 设置监测周期<br>
     * 
     * @param monitorPeriodSec
     *            监测周期（以秒为单位）
     */
    public void setMonitorPeriodSec(int monitorPeriodSec) {
        // Only takes effect if called before init(), because the value is read when the snapshot
        // task is scheduled. It is multiplied by 1000 to form the period in milliseconds.
        this.monitorPeriodSec = monitorPeriodSec;
    }

    /**
     * This method and the server, area and status methods below, along with getId, have no
     * behaviour here and always throw UnsupportedOperationException.
     */
    public List<TDBMServerConfig> getServerConfigList() {

        throw new UnsupportedOperationException();
    }

    public boolean isStandalone() {

        throw new UnsupportedOperationException();
    }

    public Map<Integer, Object> keyList(String host, int port) {

        throw new UnsupportedOperationException();
    }

    public TDBMReturn putObject(Object key, Object data, int expire, int area) {

        throw new UnsupportedOperationException();
    }

    public TDBMReturn putObjectExpire(Object key, Object data, int expire) {

        throw new UnsupportedOperationException();
    }

    public boolean remoevServer(int index, int area) {

        throw new UnsupportedOperationException();
    }

    public boolean removeArea(String host, int port, int area) {

        throw new UnsupportedOperationException();
    }

    public List<Boolean> removeGroupServer() {

        throw new UnsupportedOperationException();
    }

    public List<Boolean> removeGroupServer(int area) {

        throw new UnsupportedOperationException();
    }

    public boolean removeServer(int index) {

        throw new UnsupportedOperationException();
    }

    public void setStandalone(boolean standalone) {

        throw new UnsupportedOperationException();
    }

    public List<SDBMStatus> status(String host, int port) {

        throw new UnsupportedOperationException();
    }

    @Override
    public long getId() {

        throw new UnsupportedOperationException();
    }

    @Override
    public int getNamespace() {

        return this.namespace;
    }

    @Override
    public TairManager getTairManager() {

        return this.tairManager;
    }

    @Override
    public String getGroupName() {
        // Reads straight from the client, so it needs setTairManager to have been called first.
        return tairManager.getGroupName();
    }

    /**
     * Works like getObject but calls the client's getModifyDate, and always passes expire through,
     * including zero or negative values. The stats and miss handling match getObject.
     */
    @Override
    public Object getModifyObject(Object key, int expire) {

        Object obj = null;
        if (!isCacheEnabled()) {
            return obj;
        }
        if (key == null) {
            return obj;
        }
        long start = System.nanoTime();
        try {
            Result<DataEntry> result = null;
            result = tairManager.getModifyDate(namespace,
                    convertor.convertKey(key), expire);

            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Get(")
                        .append(namespace).append(",").append(key).append(",")
                        .append(result.getRc().getCode()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }
            if (result.isSuccess()) {
                DataEntry entry = (DataEntry) result.getValue();
                if (entry != null) {
                    Object val = entry.getValue();
                    obj = convertor.bytes2Object((byte[]) val);
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                } else {
                    stats.recordTime(Tracked.GET, System.nanoTime() - start);
                    stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                }
            } else {
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                if (!(result.getRc() == ResultCode.DATAEXPIRED)) {
                    logger.error(result.getRc().getMessage());
                    stats.recordTime(Tracked.EXCEPTION, System.nanoTime()
                            - start);
                }
            }
        } catch (TDBMBaseException e) {
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
        }

        return obj;
    }

    /**
     * Works like mgetObject but reads through the client's mgetModifyDate. The null versus
     * empty-list rules are the same: null for a disabled cache or no keys, and an empty list for
     * failure.
     */
    @Override
    public List<DataEntry> mgetModifyObject(List<? extends Object> keys) {
        List<DataEntry> result = new ArrayList<DataEntry>();
        List<Object> convertorkey = new ArrayList<Object>();
        if (!isCacheEnabled()) {
            return null;
        }

        if (keys == null || keys.size() <= 0) {
            return null;
        }
        long start = System.nanoTime();
        try {
            for (int i = 0; i < keys.size(); i++) {
                convertorkey.add(convertor.convertKey(keys.get(i)));
            }
            Result<List<DataEntry>> resulttmp = tairManager.mgetModifyDate(
                    namespace, convertorkey);
            if (digestOperationLogger.isInfoEnabled()) {
                digestOperationLogger.info(new StringBuilder().append("[Get(")
                        .append(namespace).append(",").append("key count:")
                        .append(convertorkey.size()).append(" result count:")
                        .append(resulttmp.getValue() == null ? 0 : resulttmp.getValue().size()).append(",")
                        .append(resulttmp.getRc().getCode()).append(",")
                        .append(resulttmp.getRc().getMessage()).append(",")
                        .append((System.nanoTime() - start) / 1000000)
                        .append(")]").toString());
            }

            // As in mgetObject, a partial success still returns the entries that were found. Any
            // other failure except DATAEXPIRED is logged and counted as EXCEPTION.
            if (!resulttmp.isSuccess()
                    && (resulttmp.getRc() != ResultCode.PARTSUCC)) {
                stats.recordTime(Tracked.NOHIT, System.nanoTime()
                        - start);

                // 数据过期不记录为异常
                if (!(resulttmp.getRc() == ResultCode.DATAEXPIRED)) {
                    logger.error(resulttmp.getRc().getMessage());
                    stats.recordTime(Tracked.EXCEPTION, System
                            .nanoTime() - start);
                }
                return result;
            } else {
                List<DataEntry> entry = (List) resulttmp.getValue();

                if ((entry != null) && (entry.size() > 0)) {
                    for (int i = 0; i < entry.size(); i++) {
                        result
                                .add(new DataEntry(convertor
                                        .keybytes2Object((byte[]) entry.get(i)
                                                .getKey()), convertor
                                        .bytes2Object((byte[]) entry.get(i)
                                                .getValue())));
                    }
                    stats.recordTime(Tracked.GET, System.nanoTime()
                            - start);
                } else {
                    stats.recordTime(Tracked.GET, System.nanoTime()
                            - start);
                    stats.recordTime(Tracked.NOHIT, System.nanoTime()
                            - start);

                }
            }
        } catch (TDBMBaseException e) {
            // Conversion errors in key preparation or in rebuilding entries end here. Entries
            // already added before the failing one stay in the returned list.
            logger.error(e.getMessage());
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime()
                    - start);
            stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
        }
        return result;
    }

}
