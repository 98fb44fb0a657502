/*
 * Starts a JMX connector over RMI so the platform MBean server can be reached remotely. start()
 * first tries to reuse an RMI registry on TDBMConst.RMI_REGISTRY_PORT, creates one if none
 * answers, and then starts a connector server published under the name "server". Every exception
 * is logged and swallowed, so start() never throws and a failed start shows only in the log.
 */
package com.alipay.sofa.platform.cache.mgt.connectors;

import com.alipay.sofa.platform.cache.TDBMConst;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;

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
            // Both listen only on the address of host, so a "localhost" server takes no remote calls.
            final InetAddress address = InetAddress.getByName(host);
            RMIServerSocketFactory serverSockets = new RMIServerSocketFactory() {
                public ServerSocket createServerSocket(int port) throws IOException {
                    // A backlog of 0 makes ServerSocket fall back to its default queue length.
                    return new ServerSocket(port, 0, address);
                }
            };
            Registry reg = null;
            try {
                // getRegistry only builds a local stub without contacting anything, so the list()
                // call is what proves a registry is actually listening; any failure falls through
                // to creating one.
                reg = LocateRegistry.getRegistry(TDBMConst.RMI_REGISTRY_PORT);
                reg.list();
            }catch (Exception e) {
                reg = null;
            }
            if (reg == null) {
                reg = LocateRegistry.createRegistry(TDBMConst.RMI_REGISTRY_PORT, null, serverSockets);
            }
            // If this call fails, the outer catch logs the error and no connector is started.
            reg.list();
            
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            String sURL = "service:jmx:rmi:///jndi/rmi://localhost:9999/server";
            sURL = sURL.replace("localhost", host);
            JMXServiceURL url = new JMXServiceURL(sURL);
            // Passing the socket factory in the environment map makes the RMI objects exported by
            // the connector bind through it as well, not only the registry.
            JMXConnectorServer cs = JMXConnectorServerFactory.newJMXConnectorServer(url,
                Collections.singletonMap(
                    javax.management.remote.rmi.RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE,
                    serverSockets), mbs);
            cs.start();
            logger.info("RMIConnectorServer up and running...");
        } catch (Exception e) {
            logger.error(e, e);
        }
    }

}
