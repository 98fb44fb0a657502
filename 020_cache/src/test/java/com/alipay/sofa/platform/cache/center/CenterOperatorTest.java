/*
 * Tests the cache manager's JMX path end to end, then CenterOperator's area clearing against a
 * local CacheServer. The first half registers the manager and reads CacheEnabled through the RMI
 * connector. It checks that the connector cannot be reached on non-loopback IPv4 addresses, then
 * runs CenterOperator.main against a JMX connector on the jconsole service URL and expects caching
 * switched off. The second half stores a key, removes its area and then all areas, and checks each
 * time that the key is gone. The finally block unregisters both MBeans so later tests in the same
 * JVM can register them again.
 */
package com.alipay.sofa.platform.cache.center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alipay.sofa.platform.cache.TDBMConst;
import com.alipay.sofa.platform.cache.conf.EnvParameterParser;
import com.alipay.sofa.platform.cache.data.XstreamConvertor;
import com.alipay.sofa.platform.cache.impl.TBCacheManagerImpl;
import com.alipay.sofa.platform.cache.mgt.connectors.RMIConnectorServer;
import com.alipay.sofa.platform.cache.mgt.mbean.TDBMServer;
import com.alipay.sofa.platform.cache.server.CacheServer;

import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.rmi.ConnectException;
import java.rmi.registry.LocateRegistry;
import java.util.Arrays;
import java.util.Collections;

import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Test;

/**
 * JMX: the manager registers itself, the RMI connector serves it, and CenterOperator's main
 * switches its cache off; CenterOperator also clears areas on the cache servers.
 */
public class CenterOperatorTest {

    @Test
    public void switchesCachesOffOverJmxAndClearsServers() throws Exception {
        // Set before the connector starts, so the RMI stubs it exports give the loopback address.
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        TBCacheManagerImpl manager = new TBCacheManagerImpl();
        manager.registerSelf();
        // Assumes this is the first manager registered in the JVM, which gets index 0.
        ObjectName name = new ObjectName("TDBM:name=TBCacheManager,index=0");
        try {
            new RMIConnectorServer("localhost").start();
            JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL(
                TDBMConst.JMX_SERVICE_URL));
            MBeanServerConnection remote = connector.getMBeanServerConnection();
            // A newly created manager reports caching as enabled.
            assertEquals(Boolean.TRUE, remote.getAttribute(name, "CacheEnabled"));
            connector.close();
            // For each non-loopback IPv4 address, listing the registry must fail with
            // ConnectException. Any other outcome fails the test, which shows the connector
            // listens on localhost only.
            for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(face.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        try {
                            LocateRegistry.getRegistry(address.getHostAddress(), TDBMConst.RMI_REGISTRY_PORT).list();
                            fail("a localhost connector takes calls on " + address);
                        } catch (ConnectException expected) {
                        }
                    }
                }
            }

            // the JVM's own agent path on the same registry
            JMXConnectorServer agent = JMXConnectorServerFactory.newJMXConnectorServer(
                new JMXServiceURL(TDBMConst.JMX_JCONSOLE_SERVICE_URL), null, mbs);
            agent.start();
            // Set only around the main call and cleared in finally, so it cannot leak into other
            // tests.
            System.setProperty("tdbm.center.port", "9999");
            CenterOperator.main(new String[0]);
            // main reached the manager through the agent connector and switched its cache off.
            assertFalse(manager.isCacheEnabled());
            agent.stop();
        } finally {
            System.clearProperty("tdbm.center.port");
            mbs.unregisterMBean(name);
            // Registration also leaves an InstanceCounter MBean, which is removed here too;
            // unregisterMBean throws if either name is missing.
            mbs.unregisterMBean(new ObjectName("TDBM:name=InstanceCounter"));
        }

        XstreamConvertor convertor = new XstreamConvertor();
        // Port 0 lets the server pick a free port, which getPort reads back.
        CacheServer server = new CacheServer(0);
        server.start();
        TDBMServer client = new TDBMServer("127.0.0.1", server.getPort(), convertor);
        // The key must be stored first, or the null checks below would prove nothing.
        assertTrue(client.putObject("center-key", "v").isSucceed());
        CenterOperator operator = new CenterOperator();
        operator.setConvertor(convertor);
        // Server list in host:port form, here a single server.
        operator.setServerConfigList(EnvParameterParser.parse("127.0.0.1:" + server.getPort()));
        // One configured server gives a list with one success flag.
        assertEquals(Arrays.asList(true), operator.removeGroupServerArea(client.getArea("center-key")));
        assertNull(client.getObject("center-key", 0));
        // Stored again, so clearing all areas has something to remove.
        client.putObject("center-key", "v");
        assertEquals(Arrays.asList(true), operator.removeGroupServerAllArea());
        assertNull(client.getObject("center-key", 0));
        client.close();
        server.stop();
    }
}
