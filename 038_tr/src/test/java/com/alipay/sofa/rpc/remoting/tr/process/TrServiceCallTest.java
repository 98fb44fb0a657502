/*
 * Publishes a Greeter on a TR provider server that Guice builds from the TR protocol module, then
 * calls it twice through the sync invoke component and checks both answers. The port comes from a
 * free local socket. It is passed on through the rpc_tr_port system property before the injector
 * is built, and the client URLs use the same port. The second call adds v=4.0 to the URL and must
 * return the same greeting. The server is stopped in a finally block whatever the outcome.
 */
package com.alipay.sofa.rpc.remoting.tr.process;

import com.alipay.sofa.rpc.core.request.SofaRequest;
import com.alipay.sofa.rpc.remoting.spi.RpcUrl;
import com.alipay.sofa.rpc.remoting.tr.StatefulConnectionHolder;
import com.alipay.sofa.rpc.remoting.tr.invoke.AlipaySyncInvokeComponent;
import com.alipay.sofa.rpc.remoting.tr.module.AlipayTrProtocolModule;
import com.alipay.sofa.rpc.remoting.tr.server.NIOProviderServer;
import com.alipay.sofa.service.metadata.SofaServiceMetadata;
import com.google.inject.Guice;
import com.google.inject.Injector;
import org.junit.Test;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;

/**
 * A service published on the TR provider server answers a sync TR call through the TR
 * protocol module's processors, as an HSF request and as a SofaRequest.
 */
public class TrServiceCallTest {

    public interface Greeter {
        String greet(String name);
    }

    public static class GreeterImpl implements Greeter {
        @Override
        public String greet(String name) {
            return "hello " + name;
        }
    }

    @Test
    public void trReferenceCallsThePublishedService() throws Exception {
        int port;
        // Port 0 lets the operating system pick a free port; try-with-resources closes the socket
        // at once so the port is free again for the server.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Set before the injector is created, since the server is built from the module
        // afterwards.
        System.setProperty("rpc_tr_port", String.valueOf(port));
        Injector injector = Guice.createInjector(new AlipayTrProtocolModule());
        NIOProviderServer server = injector.getInstance(NIOProviderServer.class);
        SofaServiceMetadata provider = metadata();
        // Only the provider's metadata carries the target; the copies built later for the client
        // have no target.
        provider.setTarget(new GreeterImpl());
        server.registerProvider(provider);
        server.startServer();
        try {
            SofaRequest request = new SofaRequest();
            request.setMethod(Greeter.class.getMethod("greet", String.class));
            request.setMethodName("greet");
            request.setMethodArgs(new Object[] { "tr" });
            request.setMethodArgSigs(new String[] { String.class.getName() });
            // A fresh metadata() has the same app name and interface as the registered provider,
            // so the request names that provider's unique name.
            request.setTargetServiceUniqueName(metadata().getUniqueName());
            AlipaySyncInvokeComponent sync = new AlipaySyncInvokeComponent();
            sync.setConnectionHolder(new StatefulConnectionHolder());
            // The two trailing arguments are null and a 3000 timeout; getAppResponse unwraps what
            // greet returned, "hello " + "tr".
            Object answer = sync.invoke(request, metadata(), new RpcUrl("127.0.0.1:" + port), null,
                3000).getAppResponse();
            assertEquals("hello tr", answer);
            // a version 4.0 target takes the SofaRequest itself, which the server hook serves
            answer = sync.invoke(request, metadata(), new RpcUrl("127.0.0.1:" + port + "?v=4.0"),
                null, 3000).getAppResponse();
            assertEquals("hello tr", answer);
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stopServer();
        }
    }

    /**
     * Builds a new instance on each call, so setting a target on one copy leaves the others
     * untouched.
     */
    private static SofaServiceMetadata metadata() {
        SofaServiceMetadata metadata = new SofaServiceMetadata();
        metadata.setAppName("trApp");
        metadata.setInterfaceName(Greeter.class.getName());
        metadata.setIfClazz(Greeter.class);
        return metadata;
    }
}
