/*
 * Integration tests that start a RestBootstrap on a free port, publish HelloServiceImpl and call
 * it through client references built by hand or parsed from an annotation. They check a plain
 * String result, a Future result decoded from JSON, a 404 outside the resources, and lookup of the
 * published node through the registry cluster. Each server test sets rest.ports before creating
 * the bootstrap, then stops the server and removes the property in finally so the port does not
 * reach other tests. Two smaller tests check reference equality and that event delivery goes on
 * after a listener throws.
 */
package com.alipay.sofa.rest.bootstrap;

import com.alipay.sofa.rest.api.client.annotation.RestReferenceAnnotation;
import com.alipay.sofa.rest.api.client.reference.InvokeType;
import com.alipay.sofa.rest.client.reference.MethodMetadata;
import com.alipay.sofa.rest.client.reference.Parameter;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;
import com.alipay.sofa.rest.client.reference.parsing.AnnotationReferenceDefinitionParser;
import com.alipay.sofa.rest.event.DefaultEventDispatcher;
import com.alipay.sofa.rest.event.Event;
import com.alipay.sofa.rest.event.Listener;
import com.alipay.sofa.rest.registry.core.ClusterService;
import com.alipay.sofa.rest.registry.core.node.Node;
import com.alipay.sofa.rest.server.service.ServiceDefinition;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;

import org.junit.Assert;
import org.junit.Test;

/**
 * A resource published by the bootstrap on its Netty server, called through a REST reference.
 */
public class RestBootstrapTest {

    @Path("/hello")
    public interface HelloService {
        @GET
        @Path("/{name}")
        @Produces("text/plain")
        String hello(@PathParam("name") String name);

        @GET
        @Path("/later/{name}")
        @Produces("application/json")
        Object helloLater(@PathParam("name") String name);
    }

    public static class HelloServiceImpl implements HelloService {
        public String hello(String name) {
            return "hello " + name;
        }

        public Object helloLater(String name) {
            return Collections.singletonMap("greeting", "later " + name);
        }
    }

    /** a reference to the "registry" HelloService whose helloLater returns a future */
    @Retention(RetentionPolicy.RUNTIME)
    @RestReferenceAnnotation(interfaceType = HelloService.class, uniqueId = "registry",
        methods = { @RestReferenceAnnotation.Method(name = "helloLater",
            param = @RestReferenceAnnotation.Param(invokeType = InvokeType.FUTURE)) })
    public @interface HelloReference {
    }

    /**
     * The parser finds the reference through the HelloReference annotation on this field, whose
     * type is the annotated interface.
     */
    public static class HelloCaller {
        @HelloReference
        HelloService hello;
    }

    /**
     * The same annotation on a field typed Object, which the parser must reject because the field
     * type is not the interface.
     */
    public static class WrongCaller {
        @HelloReference
        Object hello;
    }

    @Test(expected = IllegalArgumentException.class)
    public void annotatedFieldMustHaveTheInterfaceType() {
        new AnnotationReferenceDefinitionParser().analyzeClientReference(WrongCaller.class);
    }

    @Test
    public void publishesAndCallsSyncAndFuture() throws Exception {
        int port = freePort();
        System.setProperty("rest.ports", String.valueOf(port));
        RestBootstrap bootstrap = new RestBootstrap();
        try {
            bootstrap.addResourcesOrProviders(new HelloServiceImpl());

            // The base path is host and port without a scheme, pointing the reference straight at
            // this test's server.
            ReferenceDefinition definition = new ReferenceDefinition().setItf(HelloService.class)
                .setBasePath("localhost:" + port);
            // Only helloLater gets FUTURE metadata, so hello stays a blocking call that returns
            // the String, while helloLater returns a Future.
            MethodMetadata later = new MethodMetadata();
            later.setName("helloLater");
            later.setMtdParam(new Parameter());
            later.getMtdParam().setInvokeType(InvokeType.FUTURE);
            definition.registerMethodMetadata(later);
            HelloService reference = bootstrap.getServiceReference(definition);

            // References are created before start; the calls below happen only once the server is
            // up.
            bootstrap.start();

            Assert.assertEquals("hello rest", reference.hello("rest"));
            Object future = reference.helloLater("rest");
            Assert.assertTrue(future instanceof Future);
            // The JSON object from the server comes back as a Map, so the greeting is read by key;
            // get waits at most ten seconds.
            Assert.assertEquals("later rest",
                ((Map<?, ?>) ((Future<?>) future).get(10, TimeUnit.SECONDS)).get("greeting"));

            HttpURLConnection outside = (HttpURLConnection) new URL("http://localhost:" + port
                                                                    + "/nothing").openConnection();
            // "/nothing" matches no resource path, so the server must answer 404.
            Assert.assertEquals(404, outside.getResponseCode());
        } finally {
            bootstrap.stop();
            System.clearProperty("rest.ports");
        }
    }

    @Test
    public void referenceFindsPublishedServiceThroughRegistry() throws Exception {
        int port = freePort();
        System.setProperty("rest.ports", String.valueOf(port));
        RestBootstrap bootstrap = new RestBootstrap();
        try {
            bootstrap.addResourcesOrProviders(new ServiceDefinition<HelloService>(
                HelloService.class, new HelloServiceImpl(), "registry"));
            Set<ReferenceDefinition> definitions = new AnnotationReferenceDefinitionParser()
                .analyzeClientReference(HelloCaller.class);
            Assert.assertEquals(1, definitions.size());
            HelloService reference = bootstrap.getServiceReference(definitions.iterator().next());

            bootstrap.start();

            // The cluster key is the interface name joined with the unique id that both the
            // service definition and the annotation use.
            String serviceId = HelloService.class.getName() + ":registry";
            // Nodes may not be there right after start, so the loop polls up to 100 times at 50
            // ms, about five seconds, until the cluster has nodes.
            for (int i = 0; i < 100 && ClusterService.getCluster(serviceId).getNodes() == null; i++) {
                Thread.sleep(50);
            }
            Node node = ClusterService.select(serviceId);
            // The selected node must carry this server's port, which shows the publication reached
            // the registry.
            Assert.assertEquals(port, node.getPort());
            Assert.assertEquals("hello registry", reference.hello("registry"));
            Future<?> later = (Future<?>) reference.helloLater("registry");
            Assert.assertEquals("later registry",
                ((Map<?, ?>) later.get(10, TimeUnit.SECONDS)).get("greeting"));
        } finally {
            bootstrap.stop();
            System.clearProperty("rest.ports");
        }
    }

    @Test
    public void referenceEqualsItself() throws Exception {
        RestBootstrap bootstrap = new RestBootstrap();
        try {
            // The bootstrap is never started here; only equals is called on the reference.
            HelloService reference = bootstrap.getServiceReference(new ReferenceDefinition()
                .setItf(HelloService.class).setBasePath("localhost:1"));
            Assert.assertTrue(reference.equals(reference));
            // A reference must not equal an implementation object of the same interface.
            Assert.assertFalse(reference.equals(new HelloServiceImpl()));
        } finally {
            bootstrap.stop();
        }
    }

    @Test
    public void failingListenerLeavesTheOthersTheEvent() {
        final List<String> called = new ArrayList<String>();
        DefaultEventDispatcher dispatcher = new DefaultEventDispatcher();
        // Two listeners that accept every event type, each recording its name and then throwing.
        for (final String name : Arrays.asList("a", "b")) {
            dispatcher.addListener(new Listener<Event>() {
                public boolean supportsEventType(Class<? extends Event> eventType) {
                    return true;
                }

                public void onEvent(Event event) {
                    called.add(name);
                    throw new IllegalStateException(name);
                }
            });
        }
        dispatcher.publishEvent(new Event<String>("start"));
        // Both names recorded, and publishEvent returning normally, show that the first exception
        // neither stopped delivery to the second listener nor reached the caller.
        Assert.assertEquals(2, called.size());
    }

    static int freePort() throws Exception {
        // Port 0 asks the system for an unused port; the socket is closed before returning so the
        // bootstrap can bind that port.
        ServerSocket socket = new ServerSocket(0);
        try {
            return socket.getLocalPort();
        } finally {
            socket.close();
        }
    }
}
