/*
 * Keeps the client's cache server list in step with the config servers. start schedules a task on
 * a shared daemon timer; the task first fetches a fresh list, then hands the old and new lists to
 * one of three reset strategies, picked by whether the server count stayed the same, grew or
 * shrank. The old and new lists are shared state guarded by the synchronized readConfig and
 * dealConfig. setEnvCfgSetting, setConvertor and setOldConfigList must be called before start.
 * setEnvCfgSetting also registers the setting object as the TDBM:name=EnvConfigSetting MBean that
 * CenterOperator.setServerCacheEnabled writes to remotely.
 */
package com.alipay.sofa.platform.cache.conf;

import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.mgt.mbean.EnvConfigSetting;
import com.alipay.sofa.platform.cache.strategry.TDBMServerListResetStrategy;
import com.alipay.sofa.platform.cache.strategry.impl.TDBMServerListReplaceAndAddStrategy;
import com.alipay.sofa.platform.cache.strategry.impl.TDBMServerListSimpleReplaceStrategy;

import java.lang.management.ManagementFactory;
import java.util.LinkedList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.management.InstanceAlreadyExistsException;
import javax.management.InstanceNotFoundException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.log4j.Logger;

/**
 *  TDBMCache启动之后，定时动态获取cache server端配置信息
 */
public class EnvConfigReadSchedule {

    private static final Logger          logger                        = Logger
                                                                           .getLogger(EnvConfigReadSchedule.class);

    /**
     * dealConfig calls size() on it, so it must be set before the first run; this class never
     * reassigns it and only passes it to the strategies.
     */
    private List<TDBMServerConfig>       oldConfigList                 = null;                                 // 旧的配置列表

    /**
     * Filled by readConfig and reset to null once dealConfig has handed it to a strategy.
     */
    private List<TDBMServerConfig>       newConfigList                 = null;                                 // 新的配置列表

    // 当前服务器列表数发生变化时，有不同的替换策略
    private TDBMServerListResetStrategy  serverNumberReduceStrategy    = new TDBMServerListSimpleReplaceStrategy(); //服务器数量减少时采取的策略

    /**
     * By default, growth and an unchanged count both use the replace-and-add strategy, while the
     * reduce strategy declared above uses simple replace; all three can be swapped through the
     * setters.
     */
    private TDBMServerListResetStrategy  serverNumberIncreaseStrategy  = new TDBMServerListReplaceAndAddStrategy(); //服务器数量增加时采取的策略

    private TDBMServerListResetStrategy  serverNumberUnchangedStrategy = new TDBMServerListReplaceAndAddStrategy(); //服务器数量不变化时采取的策略

    private EnvConfigSetting envCfgSetting = null;

    public EnvConfigSetting getEnvCfgSetting() {
        return envCfgSetting;
    }

    public void setEnvCfgSetting(EnvConfigSetting envCfgSetting) {
        this.envCfgSetting = envCfgSetting;
        try {
            ObjectName objectName = new ObjectName("TDBM:name=EnvConfigSetting");
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            Object object = null;
            try {
                // Throws InstanceNotFoundException when nothing is registered yet, leaving object
                // null so that registration follows.
                object = mbs.getObjectInstance(objectName);
            } catch (InstanceNotFoundException e) {
            }
            if (object == null) {
                try {
                    // Registration failures are dropped silently; if an MBean already holds the
                    // name, the field keeps the new object while JMX still serves the earlier one.
                    mbs.registerMBean(this.envCfgSetting, objectName);
                } catch (MBeanRegistrationException e) {
                } catch (NotCompliantMBeanException e) {
                } catch (InstanceAlreadyExistsException e) {
                }
            }
        } catch (MalformedObjectNameException e) {
            logger.error(e, e);
        }
    }

    /**
     * Static and created as a daemon: one background thread runs the tasks of every instance in
     * turn and does not keep the JVM alive.
     */
    final static Timer SCHEDULE_TIMER          = new java.util.Timer(true);

    private Convertor                    convertor;

    private synchronized void dealConfig() {
        if (logger.isInfoEnabled()) {
            logger.info("the current used cache server list is:" + oldConfigList);
        }

        // A null or empty fetch returns before any strategy runs, so the current list stays in
        // use.
        if (newConfigList == null) {
            logger.error("the server list read from  config server is null.");
            return;
        } else if (newConfigList.size() == 0) {
            logger.error("the server list read from  config server is empty.");
            return;
        }

        if (logger.isInfoEnabled()) {
            logger.info("the cache server list read from config server is:" + newConfigList);
        }

        int oldListSize = oldConfigList.size();
        int newListSize = newConfigList.size();
        // Size alone picks the strategy, e.g. 3 old and 5 new servers go to
        // serverNumberIncreaseStrategy, while 3 and 2 go to serverNumberReduceStrategy.
        if (oldListSize == newListSize) {
            serverNumberUnchangedStrategy.execute(oldConfigList, newConfigList);
        } else if (oldListSize < newListSize) {
            logger.warn("新读到的服务器总数增加!oldListSize=" + Integer.toString(oldListSize)
                        + ",newListSize=" + Integer.toString(newListSize));

            serverNumberIncreaseStrategy.execute(oldConfigList, newConfigList);

        } else {
            logger.warn("新读到的服务器总数减少!oldListSize=" + Integer.toString(oldListSize)
                        + ",newListSize=" + Integer.toString(newListSize));
            serverNumberReduceStrategy.execute(oldConfigList, newConfigList);
        }
        // Cleared so that getNewConfigList shows null once the list has been applied.
        newConfigList = null;
    }

    private synchronized void readConfig() {
        // readData does its network I/O while this lock is held, so a concurrent dealConfig waits
        // until the fetch ends.
        newConfigList = readData();
    }

    private List<TDBMServerConfig> readData() {

        // Starts empty rather than null, so when every config server fails, dealConfig takes the
        // empty branch.
        LinkedList<TDBMServerConfig> tmpConfigList = new LinkedList<TDBMServerConfig>();

        List<String> envConfigServer = envCfgSetting.getConfigServerList();

        // Config servers are tried in list order and the first non-empty reply wins, e.g. if the
        // first address returns null, the second is asked.
        for (int i = 0; i < envConfigServer.size(); i++) {
            String address = envConfigServer.get(i);
            // Each entry must be host:port. A missing port throws ArrayIndexOutOfBoundsException
            // and a non-numeric one NumberFormatException; either ends the whole read before
            // dealConfig and is caught by ConfigReader.
            String[] args = address.split(":");
            String host = args[0];
            int port = Integer.parseInt(args[1]);
            // A new reader per address and per run, carrying the group name and the shared
            // convertor.
            EnvConfigReader client = new EnvConfigReader(host, port, envCfgSetting.getGroupName(),
                convertor);
            LinkedList<TDBMServerConfig> envCfg = client.getConfig();
            if (envCfg == null || envCfg.size() == 0) {
                continue;
            } else {
                tmpConfigList = envCfg;
                break;
            }
        }

        return tmpConfigList;
    }

    public TDBMServerListResetStrategy getServerNumberIncreaseStrategy() {
        return serverNumberIncreaseStrategy;
    }

    public void setServerNumberIncreaseStrategy(TDBMServerListResetStrategy strategy) {
        this.serverNumberIncreaseStrategy = strategy;
    }

    public TDBMServerListResetStrategy getServerNumberReduceStrategy() {
        return serverNumberReduceStrategy;
    }

    public void setServerNumberReduceStrategy(TDBMServerListResetStrategy strategy) {
        this.serverNumberReduceStrategy = strategy;
    }

    public TDBMServerListResetStrategy getServerNumberUnchangedStrategy() {
        return serverNumberUnchangedStrategy;
    }

    public void setServerNumberUnchangedStrategy(TDBMServerListResetStrategy strategy) {
        this.serverNumberUnchangedStrategy = strategy;
    }

    public Convertor getConvertor() {
        return convertor;
    }

    public void setConvertor(Convertor convertor) {
        this.convertor = convertor;
    }

    public List<TDBMServerConfig> getNewConfigList() {
        return newConfigList;
    }

    public void setNewConfigList(List<TDBMServerConfig> newConfigList) {
        this.newConfigList = newConfigList;
    }

    public List<TDBMServerConfig> getOldConfigList() {
        return oldConfigList;
    }

    public void setOldConfigList(List<TDBMServerConfig> oldConfigList) {
        this.oldConfigList = oldConfigList;
    }

    /**
     * Catches every Exception because one escaping a TimerTask stops the Timer thread, which here
     * would halt the tasks of all instances sharing SCHEDULE_TIMER.
     */
    private class ConfigReader extends TimerTask {
        @Override
        public void run() {
            try {
                readConfig();
                dealConfig();
            } catch (Exception e) {
                // 包括空指针等异常
                logger.error(e, e);
            }
        }
    }

    /**
     * 静态中心循环启动，定时器，定时去获取配置信息
     */
    public void start() {
        ConfigReader configReader = new ConfigReader();
        // Timer.schedule rejects a non-positive period, so this interval must be above zero.
        long interval = envCfgSetting.getConfigReadInterval(); // 配置读取频率, 单位为毫秒
        // Delay 0 runs the first read at once; with fixed-delay scheduling each later run is
        // placed interval ms after the previous run actually started. Each call to start adds
        // another task.
        SCHEDULE_TIMER.schedule(configReader, 0, interval);
    }
}
