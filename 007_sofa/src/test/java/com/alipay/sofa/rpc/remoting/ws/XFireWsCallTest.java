/*
 * Builds the XFire module through Guice and checks four behaviours. A WS reference call reaches a
 * Greeter published on the HTTP transport and returns its answer. A second app publishing the same
 * interface on the same port fails and leaves no registry entry. A uniform context header holding
 * only a caller IP survives a write and a read. Invoking a method the target lacks returns null
 * without changing the thread's context class loader. The transport started in the first test is
 * static state, stopped once after all tests.
 */
package com.alipay.sofa.rpc.remoting.ws;

import com.alipay.sofa.rpc.core.context.ServiceMetadata;
import com.alipay.sofa.rpc.core.exception.SofaRpcException;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.core.util.AlipayConfigUtil;
import com.alipay.sofa.rpc.elastic.api.ElasticContext;
import com.alipay.sofa.rpc.remoting.spi.RPCProtocolService;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.ws.ctx.TraceContextHeaderUtils;
import com.alipay.sofa.rpc.remoting.ws.invoke.XFireInvoker;
import com.alipay.sofa.rpc.remoting.ws.module.XFireModule;
import com.alipay.sofa.rpc.remoting.ws.service.HttpTransportService;
import com.alipay.sofa.rpc.remoting.ws.service.ServiceUtils;
import com.alipay.sofa.rpc.remoting.ws.service.XFireInitService;
import com.alipay.sofa.rpc.remoting.ws.service.XFireProviderServer;
import com.alipay.sofa.service.hsf.service.ctx.Caller;
import com.alipay.sofa.service.hsf.service.ctx.UniformContextHeaders;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import org.codehaus.xfire.MessageContext;
import org.codehaus.xfire.service.Service;
import org.jdom.Element;
import org.junit.AfterClass;
import org.junit.Test;

import java.net.ServerSocket;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

/**
 * A service published over XFire on Jetty 6 answers a WS call over HTTP.
 */
public class XFireWsCallTest {

    /**
     * Service interface named by class on both the provider side and the reference side.
     */
    public interface Greeter {
        String greet(String name);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            // The fixed prefix lets the call test assert the exact reply: greet("ws") gives "hello
            // ws".
            return "hello " + name;
        }
    }

    /**
     * Static so the class-level AfterClass method can stop it. It stays null if the call test
     * never reaches the point where it is assigned.
     */
    private static HttpTransportService transport;

    @AfterClass
    public static void stop() {
        // Needed when the test that creates the transport did not run or failed before creating
        // it.
        if (transport != null) {
            transport.stop();
        }
    }

    @Test
    public void wsReferenceCallsThePublishedService() throws Exception {
        int port;
        // Binding port 0 gets a free port from the OS. The socket is closed at once so the
        // transport can bind that port; another process could still take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("rpc_ws_port", String.valueOf(port));
        // the port is read once per JVM; another test may have fixed it before
        port = AlipayConfigUtil.getWSServerPort();
        // Each test creates its own injector from XFireModule.
        Injector injector = Guice.createInjector(new XFireModule());

        transport = injector.getInstance(HttpTransportService.class);
        transport.setAppName("wsApp");
        // The transport runs under app wsApp, the same app name the metadata carries.
        transport.start();

        ServiceMetadata provider = metadata();
        provider.setTarget(new GreeterImpl());
        // The port property places the service under the same port the transport listens on.
        provider.addProperty("sofa.service.binding.ws.core.port", String.valueOf(port));
        injector.getInstance(XFireProviderServer.class).registerService(provider);

        SofaRequest request = new SofaRequest();
        // The request carries the Method object, its name and its argument signatures as separate
        // fields, so all are set.
        request.setMethod(Greeter.class.getMethod("greet", String.class));
        request.setMethodName("greet");
        request.setMethodArgs(new Object[] { "ws" });
        request.setMethodArgSigs(new String[] { String.class.getName() });
        request.setTargetServiceUniqueName(Greeter.class.getName());
        // Protocols come from a Guice-bound map keyed by name; the XFIRE entry is the WS client.
        Map<String, RPCProtocolService> protocols = injector.getInstance(Key
            .get(new TypeLiteral<Map<String, RPCProtocolService>>() {
            }));
        // The reference side gets a fresh metadata with no target, and the address is loopback on
        // the shared port.
        Object answer = protocols.get("XFIRE").invoke(request, metadata(),
            new RpcUrl("127.0.0.1:" + port), null, null);
        assertEquals("hello ws", answer);
    }

    @Test
    public void secondAppPublishingTheSameInterfaceLeavesNoPathBehind() {
        Injector injector = Guice.createInjector(new XFireModule());
        XFireProviderServer server = injector.getInstance(XFireProviderServer.class);
        ServiceMetadata first = metadata();
        first.setTarget(new GreeterImpl());
        first.addProperty("sofa.service.binding.ws.core.port", "1");
        // Port 1 serves only as part of the registry key here; no transport is started in this
        // test.
        server.registerService(first);
        ServiceMetadata second = metadata();
        second.setAppName("wsApp2");
        second.setTarget(new GreeterImpl());
        second.addProperty("sofa.service.binding.ws.core.port", "1");
        try {
            // Same interface and port but another app name; registration is expected to throw
            // SofaRpcException.
            server.registerService(second);
            fail("the shared services path is taken");
        } catch (SofaRpcException expected) {
        }
        // Checks that the rejected registration left no service under port 1 with wsApp2's service
        // name.
        assertFalse(injector.getInstance(XFireInitService.class).getXFire().getServiceRegistry()
            .hasService("1/" + ServiceUtils.getServiceName("wsApp2", Greeter.class)));
    }

    @Test
    public void contextHeaderWithPartialCallerAndNoCalleeIsRestored() {
        Caller caller = new Caller();
        caller.setIp("10.0.0.1");
        UniformContextHeaders sent = new UniformContextHeaders();
        sent.setCaller(caller);
        Element root = new Element("Header");
        // The header holds a caller with only an IP and no callee; writing it and parsing it back
        // must cope with both gaps.
        TraceContextHeaderUtils.writeUniformContextHeader(root, sent);
        UniformContextHeaders restored = (UniformContextHeaders) TraceContextHeaderUtils
            .createUniformContextHeaders(root);
        assertEquals("10.0.0.1", restored.getCaller().getIp());
    }

    @Test
    public void methodTheServiceLacksLeavesTheContextLoaderAsItWas() throws Exception {
        Service service = new Service();
        service.setProperty("SOFA_SERVICE_METADATA", metadata());
        MessageContext context = new MessageContext();
        context.setService(service);
        // Captured before the call so that assertSame can check the very same loader object is in
        // place afterwards.
        ClassLoader before = Thread.currentThread().getContextClassLoader();
        // GreeterImpl has no run(): the checked NoSuchMethodException is reported, null returned
        assertNull(new XFireInvoker(new GreeterImpl(), "wsApp").invoke0(
            Runnable.class.getMethod("run"), new Object[0], context, new ElasticContext()));
        assertSame(before, Thread.currentThread().getContextClassLoader());
    }

    private static ServiceMetadata metadata() {
        // Builds a new object on each call; used on both the provider and the reference side, so
        // both agree on app and interface.
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        metadata.setAppName("wsApp");
        metadata.setInterfaceName(Greeter.class.getName());
        metadata.setIfClazz(Greeter.class);
        metadata.addProperty("app_name", "wsApp");
        metadata.getServiceProperties().setProperty("app_name", "wsApp");
        return metadata;
    }
}
