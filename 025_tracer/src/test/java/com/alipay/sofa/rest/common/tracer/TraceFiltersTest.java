/*
 * Integration test that starts a RestBootstrap on a free port with one resource that returns the
 * trace fields it sees in the server-side log context. It calls that resource through a client
 * reference while a caller log context is set on the thread. It then checks the propagated trace,
 * the caller's context after the call and the provider metrics recorded in the Lookout registry.
 */
package com.alipay.sofa.rest.common.tracer;

import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.lookout.api.BasicTag;
import com.alipay.lookout.api.Lookout;
import com.alipay.lookout.api.composite.MixinMetric;
import com.alipay.sofa.rest.bootstrap.RestBootstrap;
import com.alipay.sofa.rest.client.reference.ReferenceDefinition;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.junit.Assert;
import org.junit.Test;

/**
 * The trace filters carry the caller's trace into the served request, and the metrics dispatcher
 * counts the call.
 */
public class TraceFiltersTest {

    @Path("/trace")
    public interface TraceService {
        @GET
        @Produces("application/json")
        Map<String, String> seen();
    }

    public static class TraceServiceImpl implements TraceService {
        public Map<String, String> seen() {
            // Reads the context of the serving thread, so the returned map shows what reached the
            // server rather than the caller's object.
            SofaRestLogContext context = (SofaRestLogContext) AbstractLogContext.get();
            Map<String, String> seen = new HashMap<String, String>();
            seen.put("traceId", context.getTraceId());
            seen.put("rpcId", context.getRpcId());
            seen.put("fromAddress", context.getFromAddress());
            return seen;
        }
    }

    @Test
    public void callCarriesTraceAndIsCounted() throws Exception {
        // Binding port 0 and closing the socket yields a free port for the server.
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        System.setProperty("rest.ports", String.valueOf(port));
        RestBootstrap bootstrap = new RestBootstrap();
        try {
            bootstrap.addResourcesOrProviders(new TraceServiceImpl());
            TraceService reference = bootstrap.getServiceReference(new ReferenceDefinition()
                .setItf(TraceService.class).setBasePath("localhost:" + port));
            bootstrap.start();

            SofaRestLogContext caller = new SofaRestLogContext();
            caller.setTraceId("trace-1");
            caller.setRpcId("0");
            // The caller context must be on this thread before the call so the client side can
            // carry it.
            AbstractLogContext.set(caller);
            Map<String, String> seen = reference.seen();

            Assert.assertEquals("trace-1", seen.get("traceId"));
            // The server sees the caller's rpc id "0" extended by one level, giving "0.1", while
            // the trace id passes unchanged.
            Assert.assertEquals("0.1", seen.get("rpcId"));
            Assert.assertNotNull(seen.get("fromAddress"));
            // After the call the thread still holds the very same caller context object.
            Assert.assertSame(caller, AbstractLogContext.get());

            // The metric is found by its name plus service and method tags; one successful call
            // means count and success of 1 and a positive outgoing byte total.
            MixinMetric metric = (MixinMetric) Lookout.registry().get(
                Lookout.registry().createId("rest.service.provider.stats").withTags(
                    new BasicTag("service", TraceService.class.getName()),
                    new BasicTag("method", "seen")));
            Assert.assertEquals(1, metric.counter("count").count());
            Assert.assertEquals(1, metric.counter("success").count());
            Assert.assertTrue(metric.distributionSummary("out.bytes").totalAmount() > 0);
        } finally {
            // Clears the thread's context so it does not leak into later tests on this thread.
            AbstractLogContext.set(null);
            bootstrap.stop();
            System.clearProperty("rest.ports");
        }
    }
}
