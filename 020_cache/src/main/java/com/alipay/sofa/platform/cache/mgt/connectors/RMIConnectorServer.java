package com.alipay.sofa.platform.cache.mgt.connectors;

import com.alipay.sofa.platform.cache.TDBMConst;

import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;

import javax.management.MBeanServer;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.apache.log4j.Logger;

public class RMIConnectorServer {
    private static final Logger logger = Logger.getLogger(RMIConnectorServer.class);
    private String host = null;
    
    public RMIConnectorServer(String host) {
        this.host = host;
    }

    public void start() {
        try {
            // 使用端口9999上的RMIREGISTRY(不存在时创建),再以JMX URL启动一个RMI JMX Connector
            Registry reg = null;
            try {
                reg = LocateRegistry.getRegistry(TDBMConst.RMI_REGISTRY_PORT);
                reg.list();
            }catch (Exception e) {
                reg = null;
            }
            if (reg == null) {
                reg = LocateRegistry.createRegistry(TDBMConst.RMI_REGISTRY_PORT);
            }
            reg.list();
            
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            String sURL = "service:jmx:rmi:///jndi/rmi://localhost:9999/server";
            sURL = sURL.replace("localhost", host);
            JMXServiceURL url = new JMXServiceURL(sURL);
            JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(
                    url, null, mbs);
            cs.start();
            logger.info("RMIConnectorServer up and running...");
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

}
