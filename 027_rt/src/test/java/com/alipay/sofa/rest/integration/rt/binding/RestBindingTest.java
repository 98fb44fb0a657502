/*
 * Integration test for the runtime binding path. It takes the rest binding adapter from the Guice
 * singleton and publishes GreetServiceImpl with outBinding. It builds a reference binding by
 * converting an XML binding.rest element and gets a proxy from inBinding. It then fires the
 * application-started event and calls greet synchronously and greetLater as a Future.
 */
package com.alipay.sofa.rest.integration.rt.binding;

import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.integration.rt.SofaRestStarter;
import com.alipay.sofa.rest.integration.rt.module.SofaRestGuice;
import com.alipay.sofa.runtime.model.InterfaceMode;
import com.alipay.sofa.runtime.service.component.impl.ReferenceImpl;
import com.alipay.sofa.runtime.service.component.impl.ServiceImpl;
import com.alipay.sofa.runtime.spi.event.SofaRuntimeEvent;
import com.alipay.sofa.runtime.spi.service.BindingConverterContext;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Assert;
import org.junit.Test;
import org.w3c.dom.Element;

/**
 * A service published through the rest binding adapter, called through a binding.rest reference
 * parsed from XML, once SofaRestStarter has started the bootstrap on application start.
 */
public class RestBindingTest {

    @Path("/greet")
    public interface GreetService {
        @GET
        @Path("/{name}")
        @Produces("text/plain")
        String greet(@PathParam("name") String name);

        @GET
        @Path("/later/{name}")
        @Produces("application/json")
        Object greetLater(@PathParam("name") String name);
    }

    public static class GreetServiceImpl implements GreetService {
        public String greet(String name) {
            return "hi " + name;
        }

        public Object greetLater(String name) {
            return Collections.singletonMap("greeting", "later " + name);
        }
    }

    @Test
    public void bindingPublishesAndReferenceCalls() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        // Set before any server starts, so the bootstrap listens on the port that the XML base
        // path points at.
        System.setProperty("rest.ports", String.valueOf(port));
        RestBootstrap bootstrap = new RestBootstrap();
        try {
            RestBindingAdapter adapter = SofaRestGuice.getSingleton().getInjector()
                .getInstance(RestBindingAdapter.class);
            GreetServiceImpl target = new GreetServiceImpl();
            // The service is published before the start event below is sent.
            adapter.outBinding(new ServiceImpl("", GreetService.class, InterfaceMode.spring,
                target), new RestBinding(new RestBindingParam()), target, null);

            // The vip element gives host and port; the method element marks only greetLater for
            // future invocation.
            String xml = "<binding.rest><vip base-path=\"localhost:" + port + "\"/>"
                         + "<method name=\"greetLater\"><param invoke-type=\"future\"/></method>"
                         + "</binding.rest>";
            Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).getDocumentElement();
            BindingConverterContext context = new BindingConverterContext();
            // Marks the converted binding as reference-side, which is what inBinding below is
            // given.
            context.setInBinding(true);
            context.setBeanId("greetReference");
            RestBinding binding = new RestBindingConverter().convert(element, context);
            GreetService reference = (GreetService) adapter.inBinding(new ReferenceImpl("",
                GreetService.class, InterfaceMode.spring, false, false), binding, null);

            // Sent after both bindings exist, so the service is registered and the reference built
            // before the server comes up.
            new SofaRestStarter().handleEvent(new SofaRuntimeEvent(
                SofaRuntimeEvent.Type.RUNTIME_APPLICATION_STARTED, null));

            Assert.assertEquals("hi rt", reference.greet("rt"));
            Future<?> later = (Future<?>) reference.greetLater("rt");
            // The Future's value is the JSON map from the server; get waits at most ten seconds.
            Assert.assertEquals("later rt",
                ((Map<?, ?>) later.get(10, TimeUnit.SECONDS)).get("greeting"));
        } finally {
            // Stops the bootstrap created by this test and removes the port property for later
            // tests.
            bootstrap.stop();
            System.clearProperty("rest.ports");
        }
    }
}
