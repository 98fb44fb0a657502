/*
 * Administers the cache server group from one place. Given the configured server list and a
 * Convertor, it opens a TDBMServer for each entry to wipe all areas or one namespace. Over JMX it
 * flips the CacheEnabled attribute on the TBCacheManager MBeans or on a host's EnvConfigSetting
 * MBean. Group operations return one Boolean per list entry in list order, recording false for a
 * failed entry and moving on. setServerConfigList and setConvertor must be called before the group
 * methods. exception and result are plain holders set only through their setters, and main
 * disables caching on one JVM chosen by system properties.
 */
package com.alipay.sofa.platform.cache.center;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.conf.EnvParameterParser;
import com.alipay.sofa.platform.cache.conf.TDBMServerConfig;
import com.alipay.sofa.platform.cache.data.Convertor;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;

import java.util.ArrayList;
import java.util.List;

import javax.management.Attribute;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

/**
 * 数据中心管理类
 */
public class CenterOperator implements CenterOperatorMBean {

    private static final Logger logger = Logger.getLogger(CenterOperator.class);

    Exception                   exception;

    public Exception getException() {
        return exception;
    }

    public void setException(Exception e) {
        this.exception = e;
    }

    boolean result;

    public boolean isResult() {
        return result;
    }

    public void setResult(boolean r) {
        this.result = r;
    }

    public CenterOperator() {
    }

    /**
     * Null until setServerConfigList is called; each group method iterates it directly, so calling
     * one earlier throws NullPointerException outside the per-entry try.
     */
    List<TDBMServerConfig> serverConfigList = null;

    /**
     * 系统中所有数据中心注销所有namespece的数据。
     * 此操作破坏性比较大，不建议使用
     */
    public List<Boolean> removeGroupServerAllArea() {
        List<Boolean> res = new ArrayList<Boolean>();
        for (TDBMServerConfig cfg : serverConfigList) {
            try {
                // A fresh TDBMServer per entry, built from that entry's host and port; any
                // exception, including a failed construction, becomes false for that entry.
                TDBMServer server = new TDBMServer(cfg.getHost(), cfg.getPort(), convertor);
                res.add(server.removeAllArea());
            } catch (Exception e) {
                logger.error(e, e);
                res.add(false);
            }
        }

        return res;
    }

    /**
     * 系统中所有数据中心注销指定namespace的数据
     * @param namespace namespace的值
     */
    public List<Boolean> removeGroupServerArea(int namespace) {
        List<Boolean> res = new ArrayList<Boolean>();
        for (TDBMServerConfig cfg : serverConfigList) {
            try {
                TDBMServer server = new TDBMServer(cfg.getHost(), cfg.getPort(), convertor);
                res.add(server.removeArea(namespace));
            } catch (Exception e) {
                logger.error(e, e);
                res.add(false);
            }
        }
        return res;
    }

    /**
     * 系统中所有的CacheManager设置缓存是否可用。
     * 当一遍修改配置时，所有CacheManager设置为false,另一边所有CacheManger设置true
     * @param isEnabled 是否可用
     * @param centerOperatorService 服务名
     */
    public List<Boolean> setGroupServerCacheEnabled(boolean isEnabled, String centerOperatorService) {
        // The loop body never reads cfg: each entry causes one full pass against the same
        // centerOperatorService URL, so the list size only sets how many passes and results there
        // are; main passes a one-element list for a single pass.
        List<Boolean> res = new ArrayList<Boolean>();
        for (TDBMServerConfig cfg : serverConfigList) {
            JMXConnector jmxc = null;
            try {
                JMXServiceURL url = new JMXServiceURL(centerOperatorService);
                jmxc = JMXConnectorFactory.connect(url, null);
                MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();
                // Index 0 is set before InstanceCounter is queried, so it is written even when the
                // counter reports fewer instances; the loop then covers 1 to totalCount - 1, e.g.
                // totalCount 3 gives indices 0, 1 and 2.
                ObjectName mbeanName = new ObjectName("TDBM:name=TBCacheManager" + ",index="
                                                      + 0);
                mbsc.setAttribute(mbeanName, new Attribute("CacheEnabled", isEnabled));
                Object cacheEnabled = mbsc.getAttribute(mbeanName, "CacheEnabled");
                logger.info(mbeanName.toString() + ":CacheEnabled" + ":" + cacheEnabled);

                // 获取TBCacheManagerCount           
                ObjectName instanceObjectName = new ObjectName("TDBM:name=InstanceCounter");
                // A null count would fail on unboxing in the loop condition and be recorded as
                // false like any other error.
                Integer totalCount = (Integer) mbsc.invoke(instanceObjectName, "get",
                    new String[] { "TDBM:name=TBCacheManager" }, new String[] { "java.lang.String" });

                for (int i = 1; i < totalCount; i++) {
                    mbeanName = new ObjectName("TDBM:name=TBCacheManager" + ",index=" + i);
                    mbsc.setAttribute(mbeanName, new Attribute("CacheEnabled", isEnabled));
                    cacheEnabled = mbsc.getAttribute(mbeanName, "CacheEnabled");
                    logger.info(mbeanName.toString() + ":CacheEnabled" + ":" + cacheEnabled);
                }
                // true is added only after every index was set and read back without an exception.
                res.add(true);
            } catch (Exception e) {
                e.printStackTrace();
                res.add(false);
            } finally {
                // Closing in finally releases the connection whether the pass succeeded or not.
                closeConnector(jmxc);
            }
        }
        return res;
    }

    /**
     * 设置单个数据中心的CacheEnabled属性
     * 当一遍数据中心重启时，该数据中心的CacheEnabled设置为true
     * @param host 数据中心主机
     * @param isEnabled 是否可用
     */
    public boolean setServerCacheEnabled(String host, boolean isEnabled) {
        boolean res = false;
        JMXConnector jmxc = null;
        try {
            // Only the host part of JMX_SERVICE_URL is replaced, so the target keeps registry port
            // 9999 and the /server path.
            JMXServiceURL url = new JMXServiceURL(
                    TDBMConst.JMX_SERVICE_URL.replace(TDBMConst.RMI_REGISTRY_HOST,
                        host));
            jmxc = JMXConnectorFactory.connect(url, null);

            MBeanServerConnection mbsc = jmxc.getMBeanServerConnection();

            ObjectName mbeanName = new ObjectName("TDBM:name=EnvConfigSetting");
            // Throws InstanceNotFoundException when the host has no EnvConfigSetting MBean, which
            // lands in the catch and leaves res false before any attribute is written.
            mbsc.getObjectInstance(mbeanName);
            mbsc.setAttribute(mbeanName, new Attribute("CacheEnabled", isEnabled));
            Object cacheEnabled = mbsc.getAttribute(mbeanName, "CacheEnabled");
            logger.info(host + ":CacheEnabled" + ":" + cacheEnabled);
            res = true;
        } catch (Exception e) {
            logger.error(e, e);
        } finally {
            closeConnector(jmxc);
        }
        return res;
    }

    /**
     * Accepts null because the connect call may fail before jmxc is assigned; close errors are
     * only logged, so they never replace the caller's result.
     */
    private static void closeConnector(JMXConnector jmxc) {
        if (jmxc != null) {
            try {
                jmxc.close();
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Passed to every TDBMServer built by the removal methods.
     */
    private Convertor convertor;

    public Convertor getConvertor() {
        return convertor;
    }

    public void setConvertor(Convertor convertor) {
        this.convertor = convertor;
    }

    public List<TDBMServerConfig> getServerConfigList() {
        return serverConfigList;
    }

    public void setServerConfigList(List<TDBMServerConfig> serverConfigList) {
        this.serverConfigList = serverConfigList;
    }

    public static void main(String[] args) {
        CenterOperator operator = new CenterOperator();
        String host = System.getProperty("tdbm.center.host", "localhost");
        String port = System.getProperty("tdbm.center.port", "1091");
        String serviceURL = TDBMConst.JMX_JCONSOLE_SERVICE_URL;
        // Port is substituted before host, so a host string containing 9999 is not rewritten.
        serviceURL = serviceURL.replace("9999", port);
        serviceURL = serviceURL.replace("localhost", host);
        // one pass for the one JVM named
        operator.setServerConfigList(EnvParameterParser.parse(host + ":" + port));
        operator.setGroupServerCacheEnabled(false, serviceURL);
    }

}
