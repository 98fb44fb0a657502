/*
 * Routes get, put and remove calls to one of a list of configured cache servers. Each call borrows
 * a pooled connection, records its time in shared StoreStats and writes one digest line. init must
 * run first: it creates the stats and a single-thread daemon scheduler that logs stats and pool
 * usage, starts the config-reading schedule, runs the init strategy, and can wait up to two
 * minutes for server configs. Each data operation picks a server index through the hash strategy
 * and borrows a connection from the keyed pool. In finally it returns the connection, reports a
 * missing connection as a server error, and dumps the Profiler trace when it runs too long.
 */
package com.alipay.sofa.platform.cache.impl;

import com.alipay.sofa.platform.cache.TBCacheManager;
import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.conf.EnvConfigReadSchedule;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfigManager;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.exception.TDBMBaseException;
import com.alipay.sofa.platform.cache.mgt.connectors.RMIConnectorServer;
import com.alipay.sofa.platform.cache.mgt.mbean.InstanceCounter;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMReturn;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;
import com.alipay.sofa.platform.cache.monitor.MonitorSchedule;
import com.alipay.sofa.platform.cache.monitor.SDBMStatus;
import com.alipay.sofa.platform.cache.performance.statistics.Profiler;
import com.alipay.sofa.platform.cache.performance.statistics.StoreStats;
import com.alipay.sofa.platform.cache.performance.statistics.SystemTime;
import com.alipay.sofa.platform.cache.performance.statistics.Time;
import com.alipay.sofa.platform.cache.performance.statistics.Tracked;
import com.alipay.sofa.platform.cache.pool.TDBMKeyedPoolableObjectFactory;
import com.alipay.sofa.platform.cache.strategry.TBCacheManagerInitStrategy;
import com.alipay.sofa.platform.cache.strategry.TDBMBackupStrategy;
import com.alipay.sofa.platform.cache.strategry.TDBMHashStrategy;
import com.alipay.sofa.platform.cache.strategry.impl.DefaultTDBMCacheManagerInitStrategy;
import com.taobao.tair.DataEntry;
import com.taobao.tair.Result;
import com.taobao.tair.ResultCode;
import com.taobao.tair.TairManager;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.pool.impl.GenericKeyedObjectPool;
import org.apache.log4j.Logger;

/**
 * Implements both the cache interface and its MBean interface, so registerSelf can register this
 * same instance with the platform MBean server.
 */
public class TBCacheManagerImpl implements TBCacheManager, TBCacheManagerImplMBean {
    /**
     * Expiry passed by the two-argument putObject; the other put methods take an explicit expire.
     */
    private int                                                       defaultExpire             = 0;
    /**
     * Platform MBean server used by registerSelf for the instance counter and for this manager's
     * own registration.
     */
    private MBeanServer                                               mbs                       = ManagementFactory
                                                                                                    .getPlatformMBeanServer();

    private static final Logger                                       logger                    = Logger
                                                                                                    .getLogger(TBCacheManagerImpl.class);

    /**
     * Receives the PUT, GET, DELETE, hit-ratio and exception lines written once per
     * monitorPeriodSec by the snapshot task.
     */
    private static final Logger                                       digest_logger             = Logger
                                                                                                    .getLogger("TBCACHE-DIGEST");

    /**
     * Receives one line per get, put or remove in the form [Op(host,key,elapsedMs,Y|N)].
     */
    private static final Logger                                       digestOperationLogger     = Logger
                                                                                                    .getLogger("TB-OPERATION-DIGEST");

    /**
     * Receives, once per second, the active and idle connection counts of the pool for each
     * configured server.
     */
    private static final Logger                                       digestConnPoolLogger      = Logger
                                                                                                    .getLogger("TBCACHE-CONNPOOL-DIGEST");

    /**
     * Receives a Profiler dump whenever a request's Profiler duration exceeds threshold.
     */
    private static final Logger                                       profileLogger             = Logger
                                                                                                    .getLogger("TBCACHE-PROFILE-DIGEST");

    /**
     * Period of the stats snapshot task in seconds; it is also used as the seconds field of that
     * task's first fire time, so it must be set before init.
     */
    private int                                                       monitorPeriodSec          = 1;

    /**
     * Created in init; it runs the stats snapshot task and the pool statistics task.
     */
    private ScheduledThreadPoolExecutor                               scheduler;

    /**
     * Clock used to turn the computed first fire time into a scheduling delay; init assigns it
     * before the tasks are scheduled.
     */
    private Time                                                      time;

    /**
     * Shared counters and timings written by every get, put and remove and read by the snapshot
     * task.
     */
    private StoreStats                                                stats;

    /**
     * Limit compared with Profiler.getDuration() after each get, put and remove; above it the full
     * trace goes to profileLogger.
     */
    private int                                                       threshold                 = 100;

    /**
     * Holds the server config list that every routing decision reads; init creates a default one
     * only if none was injected.
     */
    TDBMServerConfigManager                                           tdbmServerConfigManager;

    /**
     * init calls setOldConfigList and start on this without a null check, so setSchedule must be
     * called before init.
     */
    EnvConfigReadSchedule                                             schedule                  = null;

    private boolean                                                   cacheEnabled              = true;
    /**
     * Static, so setTotalInstance on any instance changes the value that every instance reports.
     */
    private static int                                                totalInstance             = 0;
    private boolean                                                   standalone                = false;
    private TBCacheManagerInitStrategy                                initStrategy              = new DefaultTDBMCacheManagerInitStrategy();
    private Convertor                                                 convertor;
    /**
     * Static counter shared by all instances and handed out by getId.
     */
    private static long                                               id                        = 0;
    /**
     * Static, so setRmiConnServer replaces the connector seen by every instance.
     */
    static RMIConnectorServer                                         rmiConnServer             = null;
    /**
     * Keyed pool whose key is the TDBMServerConfig, so each server has its own set of connections
     * built by the factory.
     */
    private GenericKeyedObjectPool                                    connPool                  = new GenericKeyedObjectPool(
                                                                                                    new TDBMKeyedPoolableObjectFactory());
    /**
     * Divisor for getAreaByHashCode, so derived areas fall in 0 to maxArea-1.
     */
    private int                                                       maxArea                   = TDBMConst.DEFAULT_MAX_AREA;
    TDBMBackupStrategy                                                tdbmBackupStrategy        = null;
    /**
     * Must be set before any get, put or remove, because getIndexByHashCode calls it on every
     * operation.
     */
    TDBMHashStrategy                                                  tdbmHashStrategy          = null;
    /**
     * When true, init blocks until the config manager holds at least one server config.
     */
    private boolean                                                   isInitWaitConfigServer    = true;

    private String                                                    monitorName;

    /**
     * MonitorSchedule is started in init only when this is greater than zero; monitorName is
     * passed along with it.
     */
    private long                                                      monitorInterval           = 0;

    /**
     * The class lock makes ids unique across all instances, not only this one. It returns the
     * value before the increment, so the first call in the JVM yields 0.
     */
    public synchronized long getId() {
        synchronized (TBCacheManagerImpl.class) {
            return id++;
        }
    }

    public static TBCacheManagerImpl getInstance() throws TDBMBaseException {
        return null;
    }

    public synchronized void init() throws TDBMBaseException {

        if (logger.isInfoEnabled()) {
            logger.info("系统最后版本 2010-03-23.");
        }
        // Keeps an injected config manager; only a missing one is replaced with a fresh instance.
        if (tdbmServerConfigManager == null) {
            tdbmServerConfigManager = new TDBMServerConfigManager();
        }
        // Stats must exist before storeStatSnapShort, because the snapshot task captures this
        // object.
        stats = new StoreStats();
        // create a scheduler to do the maintenance
        scheduler = new SchedulerThreadPool(1);
        // Must be assigned before storeStatSnapShort, which reads time to compute the first
        // scheduling delay.
        time = SystemTime.INSTANCE;
        storeStatSnapShort(stats);

        // 为TDBM的服务器配置修改检测初始化
        schedule.setOldConfigList(tdbmServerConfigManager.getConfigList());
        // The old list is set before start so that the schedule's later reads are compared against
        // the configs held at init.
        schedule.start();

        // 根据数据库的配置信息进行建连，最基本的一次连接
        initStrategy.init(this);

        // 初始化监控连接池
        if (monitorInterval > 0) {
            // The monitor receives the pool that is current at this moment, so a later setConnPool
            // is not seen by it.
            MonitorSchedule.start(connPool, monitorInterval, monitorName);
        }

        // 等待Server idcConfig回来
        if (isInitWaitConfigServer) {
            // Blocks until the config manager holds at least one server config. An
            // InterruptedException restores the interrupt flag and ends init with
            // TDBMBaseException.
            long startTime = System.currentTimeMillis();
            while (true) {
                try {
                    while (tdbmServerConfigManager.getConfigList() == null
                           || tdbmServerConfigManager.size() <= 0) {
                        // Only the first config server address is put in the log and error
                        // messages; an empty or null list leaves strList empty.
                        List<String> list = schedule.getEnvCfgSetting().getConfigServerList();
                        String strList = "";
                        if (list != null && list.size() > 0) {
                            strList = list.get(0);
                        }
                        if (logger.isInfoEnabled()) {
                            logger.info(new StringBuilder("开始等待配置服务器返回配置,").append(strList).toString());
                        }
                        // Polls every 10 ms. The deadline is measured from startTime, taken once
                        // before the loop, so the total wait is capped rather than reset on each
                        // pass.
                        Thread.sleep(10);
                        long endTime = System.currentTimeMillis();
                        // 1000 * 120 = 120000 ms, two minutes; once this is exceeded, init ends
                        // with TDBMBaseException.
                        if (endTime - startTime > 1000 * 120) {
                            throw new TDBMBaseException(
                                new StringBuilder(
                                    "cache2分钟还取不到服务器信息!").append(strList).toString());
                        }
                    }
                    // Reached once the inner loop sees a non-null, non-empty config list; it
                    // leaves the outer retry loop.
                    break;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new TDBMBaseException("cache wait for server config interrupted", e);
                }
            }
        }

    }

    /**
     * Executor whose threads are daemons, so the periodic logging tasks never keep the JVM from
     * exiting.
     */
    private static class SchedulerThreadPool extends ScheduledThreadPoolExecutor {

        public SchedulerThreadPool(int numThreads) {
            super(numThreads, new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r);
                    thread.setDaemon(true); // desirable
                    // Each thread is named after the class of its Runnable, which is the local
                    // task class.
                    thread.setName(r.getClass().getName());
                    return thread;
                }
            });
        }
    }

    /*
     * 每间隔1秒产生一个日志，所以在计算相关值的时候均以1秒为单位，包括cachepool的数据统计情况
     */
    private void storeStatSnapShort(final StoreStats stats) {
        // Builds the first fire time as today at 00:00:monitorPeriodSec. With 1 that is 00:00:01,
        // usually already past, so max(0, negative) gives a delay of 0 and the tasks start at
        // once. The lenient calendar rolls over large values, so 90 gives 00:01:30.
        GregorianCalendar cal = new GregorianCalendar();
        // Adding zero days leaves the date as today.
        cal.add(Calendar.DAY_OF_YEAR, 0);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, monitorPeriodSec);
        cal.set(Calendar.MILLISECOND, 0);
        Date startTime = cal.getTime();

        // Local task that logs one snapshot of the stats it was given each time the scheduler runs
        // it.
        class StoreStatSnapShort implements Runnable {

            /**
             * Statist for this store.
             */
            private StoreStats stats;

            /**
             * Prepare a task that periodically logs a snapshot of the stats.
             * 
             * @param stats Statist for this store.
             */
            StoreStatSnapShort(StoreStats stats) {
                this.stats = stats;
            }

            /**
             * For PUT, GET and DELETE it logs count, average time in ms and throughput. The work
             * is skipped entirely when the digest logger's info level is off.
             */
            public void run() {
                if (digest_logger.isInfoEnabled()) {
                    digest_logger.info(new StringBuilder("[PutInfo(").append(
                        stats.getCount(Tracked.PUT)).append(",").append(
                        stats.getAvgTimeInMs(Tracked.PUT)).append(",").append(
                        stats.getThroughput(Tracked.PUT)).append(")]").toString());
                    digest_logger.info(new StringBuilder("[GetInfo(").append(
                        stats.getCount(Tracked.GET)).append(",").append(
                        stats.getAvgTimeInMs(Tracked.GET)).append(",").append(
                        stats.getThroughput(Tracked.GET)).append(")]").toString());
                    digest_logger.info(new StringBuilder("[DelInfo(").append(
                        stats.getCount(Tracked.DELETE)).append(",").append(
                        stats.getAvgTimeInMs(Tracked.DELETE)).append(",").append(
                        stats.getThroughput(Tracked.DELETE)).append(")]").toString());
                    // The hit ratio is written only when gets were recorded. With GET 200 and
                    // NOHIT 50 it logs 1 - 50/200 = 0.75.
                    if (stats.getCount(Tracked.GET) != 0) {
                        digest_logger.info(new StringBuilder("[CacheHitInfo(0,").append(
                            stats.getCount(Tracked.NOHIT)).append(",").append(
                            (1.0f - stats.getCount(Tracked.NOHIT) * 1.0f
                                    / stats.getCount(Tracked.GET))).append(")]").toString());
                    }
                    digest_logger.info(new StringBuilder("[ExceptionInfo(0,0,").append(
                        stats.getCount(Tracked.EXCEPTION)).append(")]").toString());

                }
            }
        }

        // Runs at a fixed rate every monitorPeriodSec seconds. The 1000L makes the multiplication
        // long, so large periods cannot overflow int.
        scheduler.scheduleAtFixedRate(new StoreStatSnapShort(stats), Math.max(0, startTime
            .getTime()
                                                                               - time
                                                                                   .getMilliseconds()),
            monitorPeriodSec * 1000L, TimeUnit.MILLISECONDS);

        // Reads the config list again on every run, so servers added or removed later show up in
        // the pool digest.
        class ConnPoolStat implements Runnable {
            public void run() {
                if (digestConnPoolLogger.isInfoEnabled()) {
                    for (TDBMServerConfig serverConfig : tdbmServerConfigManager.getConfigList()) {
                        if (digestConnPoolLogger.isInfoEnabled()) {
                            digestConnPoolLogger.info(new StringBuilder("[").append(
                                serverConfig.getHost()).append("(").append(
                                connPool.getNumActive(serverConfig)).append(",").append(
                                connPool.getNumIdle(serverConfig)).append(")]").toString());
                        }
                    }
                }
            }
        }

        // Uses the same first fire time as the stats task, but its period is always one second,
        // whatever monitorPeriodSec is.
        scheduler.scheduleAtFixedRate(new ConnPoolStat(), Math.max(0, startTime.getTime()
                                                                          - time.getMilliseconds()),
            1000L, TimeUnit.MILLISECONDS);
    }

    /**
     * Reports the config's host and port to the config manager as a failed connection.
     */
    private void TDBMServerError(TDBMServerConfig serverConfig) {
        tdbmServerConfigManager.serverConnectError(serverConfig.getHost(), serverConfig.getPort());
    }

    /**
     * Gives each registered manager a distinct index through a shared InstanceCounter MBean. The
     * first call registers the counter, names this bean index=0 and stores 1. A second instance
     * reads 1, registers as index=1 and stores 2. Failed counter calls are ignored, so count keeps
     * its last value.
     */
    public synchronized void registerSelf() {
        try {
            ObjectName counterObjectName = new ObjectName("TDBM:name=InstanceCounter");
            int count = 0;

            // If the counter already exists, the current count stored under the manager's key is
            // read; otherwise a new counter is registered and count stays 0.
            if (mbs.isRegistered(counterObjectName)) {
                try {
                    count = (Integer) mbs.invoke(counterObjectName, "get",
                        new Object[] { "TDBM:name=TBCacheManager" },
                        new String[] { "java.lang.String" });
                } catch (MBeanException e) {

                } catch (ReflectionException e) {

                } catch (InstanceNotFoundException e) {

                }
            } else {
                try {
                    mbs.registerMBean(new InstanceCounter(), counterObjectName);
                } catch (MBeanException e) {

                } catch (NotCompliantMBeanException e) {

                } catch (InstanceAlreadyExistsException e) {

                }
            }

            // The index comes from the count before the increment, so indexes start at 0.
            ObjectName cacheManagerObjectName = new ObjectName(new StringBuilder(
                "TDBM:name=TBCacheManager,index=").append(count).toString());

            // The incremented count is written back so the next instance gets the next index, even
            // if this instance's registration below fails.
            count++; // 累加mbeans计数
            try {
                mbs.invoke(counterObjectName, "put", new Object[] { "TDBM:name=TBCacheManager",
                        count }, new String[] { "java.lang.String", "java.lang.Integer" });
            } catch (MBeanException e) {

            } catch (ReflectionException e) {

            } catch (InstanceNotFoundException e) {

            }

            // If the name is already taken, this instance is not registered again; the counter's
            // add operation is invoked instead.
            if (!mbs.isRegistered(cacheManagerObjectName)) {
                try {
                    mbs.registerMBean(this, cacheManagerObjectName);
                } catch (MBeanRegistrationException e) {
                    logger.error(e, e);
                } catch (NotCompliantMBeanException e) {
                    logger.error(e, e);
                } catch (InstanceAlreadyExistsException e) {
                    logger.error(e, e);
                }

            } else {

                try {
                    count = (Integer) mbs.invoke(counterObjectName, "add", null, null);
                } catch (MBeanException e) {

                } catch (ReflectionException e) {

                } catch (InstanceNotFoundException e) {

                }
            }
        } catch (MalformedObjectNameException e) {
            logger.error(e, e);
        }
    }

    /**
     * Configs count as ready only when the list exists and the manager holds at least one entry;
     * get, put and remove all check this first.
     */
    private boolean isConfigInitialized() {

        if (tdbmServerConfigManager.getConfigList() == null) {
            return false;
        }

        if (tdbmServerConfigManager.size() == 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns 0 instead of failing when no config list has been loaded; the value is passed to the
     * hash strategy as the current server count.
     */
    private int maxServers() {
        if (tdbmServerConfigManager.getConfigList() == null) {
            return 0;
        }
        return tdbmServerConfigManager.size();
    }

    /**
     * Returns the 32-character lowercase hex MD5 of the object's toString, so a null obj fails
     * with NullPointerException.
     */
    private String md5Key(Object obj) {
        return DigestUtils.md5Hex(obj.toString());
    }

    /**
     * Wraps the pool borrow with Profiler timing and an info log of the elapsed ms and whether a
     * connection was obtained. Like getCacheServerFromPool, it returns null rather than throwing
     * when the borrow fails.
     */
    public TDBMServer getCacheServer(TDBMServerConfig serverConfig) throws Exception {
        TDBMServer s = null;
        Profiler.enter("getCacheServer");
        long startTime = System.currentTimeMillis();
        s = getCacheServerFromPool(serverConfig);

        if (logger.isInfoEnabled()) {
            long intervalTime = System.currentTimeMillis() - startTime;
            logger.info(new StringBuilder("method=getCacheServer,time=").append(
                Long.toString(intervalTime)).append(",isSucceed=").append(s != null).toString());
        }
        Profiler.release();
        return s;
    }

    /**
     * Any exception from borrowObject is logged with the server config and swallowed, so callers
     * must treat null as a failed borrow. Profiler.release in finally pairs with the enter above
     * on every path.
     */
    public TDBMServer getCacheServerFromPool(TDBMServerConfig serverConfig) throws Exception {
        TDBMServer tdbmServer = null;
        Profiler.enter("getCacheServerFromPool");
        try {
            tdbmServer = (TDBMServer) connPool.borrowObject(serverConfig);
        } catch (Exception e) {
            logger.error(
                new StringBuilder(serverConfig.toString()).append(" borrowObject exception")
                    .toString(), e);
        } finally {
            Profiler.release();
        }
        return tdbmServer;

    }

    /**
     * Unlike getObject, this variant lets TDBMBaseException reach the caller; expire 0 is passed
     * through to the server.
     */
    public Object getObjectException(Object key) throws TDBMBaseException {
        return getObjectException(key, 0);
    }

    public Object getObjectException(Object key, int expire) throws TDBMBaseException {
        return getObjectInternal(key, expire);
    }

    /**
     * Errors are swallowed by getObjectWithExpire, so null here means either a miss or a failure;
     * both are logged as get_error.
     */
    public Object getObject(Object key) {
        Object obj = getObjectWithExpire(key, 0);
        if (logger.isInfoEnabled() && obj == null) {
            logger.info(new StringBuilder("cache: method=get_error,key=").append(key).toString());
        }
        return obj;
    }

    public Object getObject(Object key, int expire) {
        Object obj = getObjectWithExpire(key, expire);
        if (logger.isInfoEnabled() && obj == null) {
            logger.info(new StringBuilder("cache: method=get_error,key=").append(key).toString());
        }
        return obj;
    }

    public List<DataEntry> mgetObject(List<? extends Object> keys) {
        throw new UnsupportedOperationException();
    }

    public List<DataEntry> mgetObject(List<? extends Object> keys, int expire) {
        throw new UnsupportedOperationException();
    }

    /**
     * Shared path for every get. It checks the switch and the configs, routes the key to a server,
     * and borrows a connection. It records NOHIT, GET and EXCEPTION stats, wraps every failure in
     * TDBMBaseException, and always releases the connection and writes the digest line in finally.
     */
    protected Object getObjectInternal(Object key, int expire) throws TDBMBaseException {
        Profiler.reset();
        Profiler.start(new StringBuilder("GET: key:").append(key).append(" expire:").append(expire)
            .toString());
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("cache: method=get,key=").append(key).append(",expire=")
                .append(Integer.toString(expire)).toString());
        }
        // These early returns come before the try, so no stats, no digest line and no connection
        // release happen for them.
        if (!isCacheEnabled()) {
            return null;
        }
        // With no configs, the key cannot be routed, so the caller gets an exception rather than a
        // null miss.
        if (!isConfigInitialized()) {
            if (logger.isDebugEnabled()) {
                logger.debug("cache getObject: config initialized error!");
            }
            throw new TDBMBaseException("cache没有初化始成功!");
        }
        long start = System.nanoTime();
        // The hash strategy gives an index, and the config manager maps that index, together with
        // the key, to the server config whose pool is used.
        int index = getIndexByHashCode(key);
        TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, key);
        TDBMServer server = null;
        Object res = null;
        try {
            server = getCacheServer(serverConfig);
            if (server == null) {
                /**
                 * 出现问题,统计下
                 * */
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                if (logger.isDebugEnabled()) {
                    logger.debug("cache getObject: getCacheServer is null!");
                }
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                throw new TDBMBaseException(new StringBuilder(serverConfig.toString()).append(
                    " 取cache服务器出错,index=").append(Integer.toString(index)).toString());
            }
            res = server.getObject(key, expire);
            // A null value counts as NOHIT and also as GET, so the snapshot's hit ratio is 1 -
            // NOHIT/GET.
            if (res == null) {
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
            }
            stats.recordTime(Tracked.GET, System.nanoTime() - start);
            return res;
        } catch (Throwable e) {
            // Every failure is also counted as a miss and rethrown wrapped in TDBMBaseException,
            // with the server config as the message. The null-server case is already counted above.
            if (server != null || !(e instanceof TDBMBaseException)) {
                stats.recordTime(Tracked.NOHIT, System.nanoTime() - start);
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            }
            throw new TDBMBaseException(serverConfig.toString(), e);
        } finally {
            try {
                // releaseStoreServer is called even when the connection is null; it then
                // flags the server config as failing.
                releaseStoreServer(server, serverConfig);
                // The digest marks Y when a value was found and N when the result is null,
                // including after an exception.
                String isGet = "Y";
                String hostString = "";
                if (res == null) {
                    isGet = "N";
                }
                if (server != null) {
                    hostString = server.getHost();
                }
                if (digestOperationLogger.isInfoEnabled()) {
                    // Elapsed nanoseconds are divided by 1000000 with integer division, so 2500000
                    // ns logs as 2.
                    digestOperationLogger.info(new StringBuilder("[Get(").append(hostString).append(
                        ",").append(key).append(",").append(
                        ((System.nanoTime() - start) / 1000000)).append(",").append(isGet).append(
                        ")]").toString());
                }
                if (Profiler.getDuration() > threshold) {

                    profileLogger.warn(new StringBuilder("\n").append(
                        Profiler.dump("[GET请求处理时间] ", "\t")).toString());

                }
                Profiler.reset();
            } catch (Throwable e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Turns every TDBMBaseException into a logged error and a null result.
     */
    public Object getObjectWithExpire(Object key, int expire) {
        try {
            return getObjectInternal(key, expire);
        } catch (TDBMBaseException e) {
            logger.error("getObject error", e);
            return null;
        }
    }

    /**
     * The area is derived from key.hashCode() by getAreaByHashCode rather than supplied by the
     * caller.
     */
    public TDBMReturn putObjectExpire(Object key, Object data, int expire) {
        int area = getAreaByHashCode(key.hashCode());
        TDBMReturn tdbmReturn = putObject(key, data, expire, area);
        if (logger.isInfoEnabled() && !tdbmReturn.isSucceed()) {
            logger.info(new StringBuilder("cache: method=put_error,key=").append(key).toString());
        }
        return tdbmReturn;
    }

    /**
     * Reduces the TDBMReturn of putObjectExpire to its success flag.
     */
    public boolean putObjectWithExpire(Object key, Object data, int expire) {
        return putObjectExpire(key, data, expire).isSucceed();
    }

    public boolean putObject(Object key, Object data) {

        int area = getAreaByHashCode(key.hashCode());

        // Uses defaultExpire, which is 0 unless setDefaultExpire was called.
        TDBMReturn tdbmReturn = putObject(key, data, defaultExpire, area);
        if (logger.isInfoEnabled() && !tdbmReturn.isSucceed()) {
            logger.info(new StringBuilder("cache: method=put_error,key=").append(key).toString());
        }
        return tdbmReturn.isSucceed();
    }

    /**
     * Shared path for every put. Unlike get, it never throws: each failure is logged and reported
     * through a TDBMReturn whose succeed flag is false.
     */
    public TDBMReturn putObject(Object key, Object data, int expire, int area) {
        Profiler.reset();
        Profiler.start(new StringBuilder("PUT key:").append(key).append(" expire:").append(expire)
            .toString());
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("cache: method=put,key=").append(key).append(",expire=")
                .append(Integer.toString(expire)).toString());
        }
        // The result starts as failed, so every early return and every caught failure reports
        // failure without building a new object.
        TDBMReturn tdbmReturn = new TDBMReturn();
        tdbmReturn.setSucceed(false);
        if (!isCacheEnabled()) {
            return tdbmReturn;
        }
        if (!isConfigInitialized()) {
            logger.error("cache putObject: config initialized error!");
            return tdbmReturn;
        }
        if ((maxServers() == 0)) {
            logger.error("cache putObject: maxServers is 0!");
            return tdbmReturn;
        }
        long start = System.nanoTime();
        int index = getIndexByHashCode(key);
        TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, key);
        TDBMServer server = null;
        try {
            server = getCacheServer(serverConfig);
            // A missing connection counts only as EXCEPTION, not NOHIT, and the failed result is
            // returned; the finally block still reports the server error.
            if (server == null) {
                logger.error("cache putObject: getCacheServer is null!");
                /**
                 * 出现问题,统计下
                 * */
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                return tdbmReturn;
            }
            tdbmReturn = server.putObject(key, data, expire, area);
            /**
             * 统计
             * */
            stats.recordTime(Tracked.PUT, System.nanoTime() - start);
            return tdbmReturn;
        } catch (Throwable e) {
            logger.error(serverConfig.toString(), e);
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            return tdbmReturn;
        } finally {
            try {
                // Runs on every path after the early checks, so each borrowed connection goes back
                // to its pool.
                releaseStoreServer(server, serverConfig);
                String isPut = "N";
                String hostString = "";
                if (tdbmReturn.isSucceed()) {
                    isPut = "Y";
                }
                if (server != null) {
                    hostString = server.getHost();
                }
                if (digestOperationLogger.isInfoEnabled()) {
                    digestOperationLogger.info(new StringBuilder("[Put(").append(hostString).append(
                        ",").append(key).append(",").append(
                        ((System.nanoTime() - start) / 1000000)).append(",").append(isPut).append(
                        ")]").toString());
                }
                // The Profiler is released before its duration is read, so the threshold check
                // sees the finished request.
                Profiler.release();
                if (Profiler.getDuration() > threshold) {

                    profileLogger.warn(new StringBuilder("\n").append(
                        Profiler.dump("[PUT请求处理时间] ", "\t")).toString());

                }
                Profiler.reset();
            } catch (Throwable e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Returns true only when the server reported a removal. A disabled cache, missing configs, a
     * null key, a missing connection or any exception all give false.
     */
    public boolean removeObject(Object key) {
        Profiler.reset();
        Profiler.start(new StringBuilder("DEL: key:").append(key).toString());
        if (logger.isInfoEnabled()) {
            logger.info(new StringBuilder("cache: method=remove,key=").append(key).toString());
        }
        if (!isCacheEnabled()) {
            return false;
        }
        if (!isConfigInitialized()) {
            return false;
        }
        // The null key is rejected before routing, because the hash strategy and config lookup
        // need a real key.
        if (key == null) {
            return false;
        }

        long start = System.nanoTime();

        int index = getIndexByHashCode(key);

        TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, key);
        TDBMServer server = null;
        boolean result = false;
        try {
            server = getCacheServer(serverConfig);
            if (server == null) {
                /**
                 * 出现问题,统计下
                 * */
                stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
                return false;
            }
            result = server.removeObject(key);
            /**
             * 统计
             * */
            stats.recordTime(Tracked.DELETE, System.nanoTime() - start);
            return result;
        } catch (Throwable e) {
            logger.error(serverConfig.toString(), e);
            stats.recordTime(Tracked.EXCEPTION, System.nanoTime() - start);
            return false;
        } finally {
            try {
                releaseStoreServer(server, serverConfig);
                String isDel = "N";
                String hostString = "";
                if (result) {
                    isDel = "Y";
                }
                if (server != null) {
                    hostString = server.getHost();
                }
                if (digestOperationLogger.isInfoEnabled()) {
                    digestOperationLogger.info(new StringBuilder("[Del(").append(hostString).append(
                        ",").append(key).append(",").append(
                        ((System.nanoTime() - start) / 1000000)).append(",").append(isDel).append(
                        ")]").toString());
                }
                Profiler.release();
                if (Profiler.getDuration() > threshold) {

                    profileLogger.warn(new StringBuilder("\n").append(
                        Profiler.dump("[DEL请求处理时间] ", "\t")).toString());

                }
                Profiler.reset();
            } catch (Throwable e) {
                logger.error("", e);
            }
        }
    }

    /**
     * Opens a direct connection to the given host and port with the current convertor, bypassing
     * the pool and the config list. A TDBMBaseException is logged as a warning and returned as
     * false.
     */
    public boolean removeArea(String host, int port, int area) {
        try {
            TDBMServer server = new TDBMServer(host, port, convertor);
            if (server == null) {
                return false;
            }
            return server.removeArea(area);

        } catch (TDBMBaseException e) {
            logger.warn(e, e);
            return false;
        }

    }

    /**
     * Reads the area count from the status of area 0, then fetches the key list of each area into
     * a map keyed by area number. With totalArea 3 the keys are 0, 1 and 2; an area whose fetch
     * fails is left out.
     */
    public Map<Integer, Object> keyList(String host, int port) {
        try {
            Map<Integer, Object> resultMap = new HashMap<Integer, Object>();
            TDBMServer server = new TDBMServer(host, port, convertor);
            if (server == null) {
                return new HashMap<Integer, Object>(0);
            }
            SDBMStatus status = server.getStatus(0);
            for (int i = 0; i < status.getTotalArea(); i++) {
                try {
                    @SuppressWarnings("rawtypes")
                    List res = server.getKeyList(i);
                    resultMap.put(i, res);
                } catch (Exception e) {
                }
            }
            return resultMap;

        } catch (TDBMBaseException e) {
            logger.warn(e, e);
            return new HashMap<Integer, Object>(0);
        }
    }

    /**
     * Returns the status of area 0 followed by the status of areas 1 to totalArea-1 in order. An
     * area whose status call fails is left out of the list, and a TDBMBaseException gives an empty
     * list.
     */
    public List<SDBMStatus> status(String host, int port) {
        try {

            List<SDBMStatus> list = new ArrayList<SDBMStatus>();
            TDBMServer server = new TDBMServer(host, port, convertor);
            if (server == null) {
                return new ArrayList<SDBMStatus>(0);
            }
            SDBMStatus status = server.getStatus(0);
            list.add(status);

            for (int i = 1; i < status.getTotalArea(); i++) {
                try {
                    status = server.getStatus(i);
                    list.add(status);
                } catch (Exception e) {
                }
            }
            return list;

        } catch (TDBMBaseException e) {
            logger.warn(e, e);
            return new ArrayList<SDBMStatus>(0);
        }
    }

    /**
     * The strategy is given the current server count and list before every lookup, so changes to
     * the config list affect routing at once.
     */
    private int getIndexByHashCode(Object key) {
        tdbmHashStrategy.setCurServer(maxServers(), tdbmServerConfigManager.getConfigList());
        return tdbmHashStrategy.getServerIndex(key);
    }

    /**
     * Takes the remainder before the absolute value, which keeps the result below maxArea. With
     * maxArea 8 and hashCode -13: -13 % 8 = -5, and abs gives area 5.
     */
    private int getAreaByHashCode(int hashCode) {
        return Math.abs(hashCode % maxArea);
    }

    /**
     * Every non-null borrowed connection is handed back to the pool for its config.
     * A null or uninitialized connection also reports its host and port to the config manager as a
     * connection error.
     */
    private void releaseStoreServer(TDBMServer s, TDBMServerConfig serverConfig) throws Exception {
        Profiler.enter("releaseStoreServer");
        if (s != null) {
            if (!s.isInitialized()) {
                TDBMServerError(serverConfig);
                logger.error("TDBMServer 不为空，但是初始化失败");
            }
        }
        if (s == null) {
            TDBMServerError(serverConfig);
            logger.error("TDBMServer为空，取不到连接");
        }
        if (s != null) {
            // An exception from returnObject propagates to the caller's finally block, which logs
            // it.
            connPool.returnObject(serverConfig, s);
        }
        Profiler.release();
    }

    /**
     * Used by the management removals: null is ignored and failures are logged, so returning a
     * connection never hides the removal result.
     */
    private void returnToPool(TDBMServerConfig serverConfig, TDBMServer s) {
        if (s == null) {
            return;
        }
        try {
            connPool.returnObject(serverConfig, s);
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Replaces the pool used for all later borrows and returns; MonitorSchedule keeps the pool it
     * was given in init.
     */
    public void setConnPool(GenericKeyedObjectPool connPool) {
        this.connPool = connPool;
    }

    public TDBMBackupStrategy getTdbmBackupStrategy() {
        return tdbmBackupStrategy;
    }

    public void setTdbmBackupStrategy(TDBMBackupStrategy tdbmBackupStrategy) {
        this.tdbmBackupStrategy = tdbmBackupStrategy;
    }

    public boolean isCacheEnabled() {
        return cacheEnabled;
    }

    /**
     * When false, get returns null and put and remove report failure without contacting any
     * server.
     */
    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public GenericKeyedObjectPool getConnPool() {
        return connPool;
    }

    public int getTotalInstance() {
        return totalInstance;
    }

    public void setTotalInstance(int totalInstance) {
        TBCacheManagerImpl.totalInstance = totalInstance;
    }

    /**
     * Clears every area on each configured server, with one Boolean per config index in order. Any
     * exception, including the one raised when no connection could be borrowed, is recorded as
     * false for that index.
     */
    public List<Boolean> removeGroupServer() {
        List<Boolean> res = new ArrayList<Boolean>();
        // The size is read on every iteration, so the number of results follows the config manager
        // while the loop runs.
        for (int index = 0; index < tdbmServerConfigManager.size(); index++) {
            try {
                // Selects by index with a null key, unlike data operations, which pass the real
                // key.
                TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, null);
                TDBMServer server = getCacheServer(serverConfig);
                try {
                    res.add(server.removeAllArea());
                } finally {
                    returnToPool(serverConfig, server);
                }
            } catch (Exception e) {
                res.add(false);
            }
        }

        return res;
    }

    /**
     * Same walk over every configured server, but clears only the given area; each index gets
     * true, the server's answer, or false on any exception.
     */
    public List<Boolean> removeGroupServer(int area) {
        List<Boolean> res = new ArrayList<Boolean>();
        for (int index = 0; index < tdbmServerConfigManager.size(); index++) {
            try {
                TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, null);
                TDBMServer server = getCacheServer(serverConfig);
                try {
                    res.add(server.removeArea(area));
                } finally {
                    returnToPool(serverConfig, server);
                }
            } catch (Exception e) {
                res.add(false);
            }
        }

        return res;
    }

    /**
     * Clears all areas of the one server at the given index; an exception, including a failed
     * borrow, gives false.
     */
    public boolean removeServer(int index) {
        boolean res = false;
        try {
            TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, null);
            TDBMServer server = getCacheServer(serverConfig);
            try {
                res = server.removeAllArea();
            } finally {
                returnToPool(serverConfig, server);
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    /**
     * Clears one area on the server at the given index; the connection is returned to the pool in
     * every case, and an exception gives false.
     */
    public boolean remoevServer(int index, int area) {
        boolean res = false;
        try {
            TDBMServerConfig serverConfig = tdbmServerConfigManager.get(index, null);
            TDBMServer server = getCacheServer(serverConfig);
            try {
                res = server.removeArea(area);
            } finally {
                returnToPool(serverConfig, server);
            }
        } catch (Exception e) {
            res = false;
        }
        return res;
    }

    public boolean isStandalone() {
        return standalone;
    }

    public void setStandalone(boolean standalone) {
        this.standalone = standalone;
    }

    public RMIConnectorServer getRmiConnServer() {
        return rmiConnServer;
    }

    public void setRmiConnServer(RMIConnectorServer rmiConnServer) {
        TBCacheManagerImpl.rmiConnServer = rmiConnServer;
    }

    public void setInstance(TBCacheManagerImpl instance) {
    }

    public TBCacheManagerInitStrategy getInitStrategy() {
        return initStrategy;
    }

    /**
     * The strategy is called once in init with this manager, after the schedule starts and before
     * the wait for configs.
     */
    public void setInitStrategy(TBCacheManagerInitStrategy initStrategy) {
        this.initStrategy = initStrategy;
    }

    public int getDefaultExpire() {
        return defaultExpire;
    }

    public void setDefaultExpire(int defaultExpire) {
        this.defaultExpire = defaultExpire;
    }

    public List<TDBMServerConfig> getServerConfigList() {
        return tdbmServerConfigManager.getConfigList();
    }

    public boolean isInitWaitConfigServer() {
        return isInitWaitConfigServer;
    }

    /**
     * With false, init returns without waiting, and data operations fail their config check until
     * the list is filled.
     */
    public void setInitWaitConfigServer(boolean isInitWaitConfigServer) {
        this.isInitWaitConfigServer = isInitWaitConfigServer;
    }

    public TDBMHashStrategy getTdbmHashStrategy() {
        return tdbmHashStrategy;
    }

    /**
     * Required before any data operation, since it decides which server index each key is routed
     * to.
     */
    public void setTdbmHashStrategy(TDBMHashStrategy tdbmHashStrategy) {
        this.tdbmHashStrategy = tdbmHashStrategy;
    }

    public Convertor getConvertor() {
        return convertor;
    }

    /**
     * Read only in init when the snapshot task is scheduled, so later changes have no effect on a
     * running manager.
     */
    public void setMonitorPeriodSec(int monitorPeriodSec) {
        this.monitorPeriodSec = monitorPeriodSec;
    }

    public void setConvertor(Convertor convertor) {
        this.convertor = convertor;
    }

    public TDBMServerConfigManager getTdbmServerConfigManager() {
        return tdbmServerConfigManager;
    }

    /**
     * Call before init to keep this manager; otherwise init creates a default one.
     */
    public void setTdbmServerConfigManager(TDBMServerConfigManager tdbmServerConfigManager) {
        this.tdbmServerConfigManager = tdbmServerConfigManager;
    }

    public EnvConfigReadSchedule getSchedule() {
        return schedule;
    }

    /**
     * Must be called before init, which starts this schedule and reads its config server list
     * while waiting.
     */
    public void setSchedule(EnvConfigReadSchedule schedule) {
        this.schedule = schedule;
    }

    public String getMonitorName() {
        return monitorName;
    }

    public void setMonitorName(String monitorName) {
        this.monitorName = monitorName;
    }

    public int getThreshold() {
        return threshold;
    }

    /**
     * Compared against the Profiler duration of each get, put and remove when deciding whether to
     * dump the trace.
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    /**
     * Zero or less leaves the connection pool monitor unstarted in init.
     */
    public void setMonitorInterval(long monitorInterval) {
        this.monitorInterval = monitorInterval;
    }

    /**
     * These operations always throw UnsupportedOperationException in this manager.
     */
    public ResultCode putObjectExpireResultCode(Object key, Object data, int version, int expire) {
        throw new UnsupportedOperationException();
    }

    public Result<DataEntry> getObjectWithVersionInfo(Object key) {
        throw new UnsupportedOperationException();
    }

    public int getNamespace() {
        throw new UnsupportedOperationException();
    }

    public TairManager getTairManager() {
        throw new UnsupportedOperationException();
    }

    public String getGroupName() {
        throw new UnsupportedOperationException();
    }

    public Result<Integer> decr(Object key, int value, int defaultValue, int expireTime) {
        throw new UnsupportedOperationException();
    }

    public Result<Integer> incr(Object key, int value, int defaultValue, int expireTime) {
        throw new UnsupportedOperationException();
    }

    public ResultCode putObjectModifyDate(Object key, Object data, long modifyTime) {
        throw new UnsupportedOperationException();
    }

    public ResultCode putObjectModifyDate(Object key, Object data, long modifyTime, int expireTime) {
        throw new UnsupportedOperationException();
    }

    public ResultCode putObjectModifyDate(Object key, Object data, long modifyTime,
                                          int expireTime, int version) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object getModifyObject(Object key, int expire) {
        return null;
    }

    @Override
    public List<DataEntry> mgetModifyObject(List<? extends Object> keys) {
        return null;
    }
}
