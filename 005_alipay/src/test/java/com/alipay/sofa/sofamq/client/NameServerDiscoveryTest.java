/*
 * Checks how a producer resolves name server addresses from its properties, and how the LDC send
 * hook stamps zone routing properties on a message. Each address case builds a
 * TransactionProducerImpl, reads its resolved address string and shuts it down. System properties
 * supply the VIP and zone data the resolution reads.
 */
package com.alipay.sofa.sofamq.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.client.hook.SendMessageContext;
import com.alipay.sofa.sofamq.org.shade.apache.rocketmq.common.message.Message;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.openmessaging.api.exception.OMSRuntimeException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * The name servers found from each kind of endpoint (literal, VIP with data centers, LDC VIP pool, address
 * server), and the zone targets the LDC hook stamps on outgoing messages.
 */
public class NameServerDiscoveryTest {

    /**
     * Only this one property is cleared; the other system properties the tests set remain for the
     * rest of the JVM.
     */
    @After
    public void clearZone() {
        System.clearProperty("com.alipay.ldc.zone");
    }

    /**
     * The finally block releases the producer even when the lookup throws, as the unselected
     * data-center case expects.
     */
    private static String nameServers(Properties properties) {
        TransactionProducerImpl producer = new TransactionProducerImpl(properties);
        try {
            return producer.getNameServerAddr();
        } finally {
            producer.shutdown();
        }
    }

    /**
     * A null endpoint leaves the key unset, which the LDC case relies on to resolve from cell
     * settings alone.
     */
    private static Properties endpoint(String endpoint) {
        Properties properties = new Properties();
        if (endpoint != null) {
            properties.setProperty("endpoint", endpoint);
        }
        return properties;
    }

    @Test
    public void nameServersComeFromEachKindOfEndpoint() throws Exception {
        // A namesrv endpoint lists addresses directly, and they come back unchanged and
        // semicolon-separated.
        assertEquals("127.0.0.1:9876;127.0.0.1:9877", nameServers(endpoint("namesrv://127.0.0.1:9876;127.0.0.1:9877")));

        // The VIP entry lists two servers, each tagged after @ with a data center. Choosing DC2
        // keeps only its server. With no dataCenter set, the lookup must throw because more than
        // one center is listed.
        System.setProperty("antvip.INS1-SOFAMQ", "127.0.0.1:9876@DC1,127.0.0.2:9877@DC2");
        Properties properties = endpoint("acvip://vip.loopback/INS1-SOFAMQ");
        properties.setProperty("dataCenter", "DC2");
        assertEquals("127.0.0.2:9877", nameServers(properties));
        try {
            nameServers(endpoint("acvip://vip.loopback/INS1-SOFAMQ"));
            fail("several data centers and none chosen");
        } catch (OMSRuntimeException expected) {
        }

        // In LDC mode with no endpoint, the lower-case cell rz00a must match zone RZ00A. The pool
        // entry holds a bare host, and the expected result has :9876 appended.
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;GZ00A:HZ;CZ00A:HZ");
        System.setProperty("antvip.sofamqnamesrv-pool.RZ00A.corp.example", "127.0.0.3");
        properties = endpoint(null);
        properties.setProperty("ldc", "true");
        properties.setProperty("cell", "rz00a");
        assertEquals("127.0.0.3:9876", nameServers(properties));

        // The address server binds to port 0 so that a free port is chosen. The trailing newline
        // in its reply must not appear in the resolved address.
        HttpServer addressServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        addressServer.createContext("/nsaddr", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = "127.0.0.4:9876\n".getBytes();
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        addressServer.start();
        try {
            assertEquals("127.0.0.4:9876", nameServers(endpoint("http://127.0.0.1:"
                                                                + addressServer.getAddress().getPort() + "/nsaddr")));
        } finally {
            addressServer.stop(0);
        }
    }

    @Test
    public void ldcHookStampsTheZoneTargets() {
        // With cell RZ00A and this zone table, the hook must record RZ00A as the origin cell and
        // set the C, G and R targets plus the O_C list, whose value ends in a semicolon. The R
        // target, RZ00B, depends on the message's cell uid property.
        System.setProperty("zoneclient.zones", "RZ00A:HZ:00-49;RZ00B:SH:50-99;GZ00A:HZ;CZ00A:HZ;CZ00B:SH");
        Properties properties = new Properties();
        properties.setProperty("cell", "RZ00A");
        LdcSendMessageHook hook = new LdcSendMessageHook(properties);
        Message message = new Message("T", "body".getBytes());
        message.putUserProperty("__UNIT.CELL_UID", "2088000000000077");
        SendMessageContext context = new SendMessageContext();
        context.setMessage(message);
        hook.sendMessageBefore(context);
        assertEquals("RZ00A", message.getProperty("__UNIT.ORICELL"));
        assertEquals("CZ00A", message.getProperty("__UNIT.TARGET_C"));
        assertEquals("GZ00A", message.getProperty("__UNIT.TARGET_G"));
        assertEquals("RZ00B", message.getProperty("__UNIT.TARGET_R"));
        assertEquals("CZ00B;", message.getProperty("__UNIT.TARGET_O_C"));
    }
}
