/*
 * Replaces the static ElasticClient.proxy with a recording ElasticService, forwards one call
 * described by an ElasticContext, and checks what reached the proxy. It then asks ElasticChecker
 * how it classifies service and method names. Finally it drives ElasticServerHandler with a
 * message handler that answers through its writer.
 */
package com.alipay.sofa.rpc.elastic;

import com.alipay.sofa.rpc.core.invoke.AlipayRpcInvokeContext;
import com.alipay.sofa.rpc.core.invoke.LdcInfo;
import com.alipay.sofa.rpc.elastic.api.ElasticChecker;
import com.alipay.sofa.rpc.elastic.api.ElasticClient;
import com.alipay.sofa.rpc.elastic.api.ElasticContext;
import com.alipay.sofa.rpc.elastic.api.ElasticServiceType;
import com.taobao.hsf.domain.HSFResponse;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * A call is forwarded through ElasticClient with its method, arguments and LDC info; the
 * server side recognises elastic calls and hands messages to the registered handler.
 */
public class ElasticForwardingTest {

    public interface Account {
        String balance(String user, int currency);
    }

    @Test
    public void clientForwardsAndServerDispatches() throws Exception {
        // One-element arrays let the anonymous classes and the lambda below store what they saw
        // for the later assertions.
        final ElasticRequest[] seen = new ElasticRequest[1];
        final LdcInfo[] ldcSeen = new LdcInfo[1];
        ElasticClient.proxy = new ElasticService() {
            @Override
            public Object proxyRpc(ElasticRequest request, Map<String, Object> ctx) {
                seen[0] = request;
                // Read inside proxyRpc, while the client still holds the caller's LDC info in the
                // invoke context.
                ldcSeen[0] = AlipayRpcInvokeContext.getLdcInfo();
                return "forwarded";
            }

            @Override
            public Object proxyMsg(Object uniformEvent, Map<String, Object> ctx) {
                return null;
            }

            @Override
            public Object proxyAntq(Object eventLoad, Map<String, Object> ctx) {
                return null;
            }
        };
        ElasticContext context = new ElasticContext();
        // The parameters String and int become the signatures "java.lang.String" and "int", the
        // names Class.getName gives for them.
        context.setMethod(Account.class.getMethod("balance", String.class, int.class));
        context.setMethodArgs(new Object[] { "u1", 156 });
        // setMethodArgSigs is never called, so the request's signatures come from the Method
        // alone.
        context.setTargetServiceUniqueName(Account.class.getName() + ":1.0");
        context.setRequestType("TR");
        LdcInfo ldcInfo = new LdcInfo();
        ldcInfo.setTargetZone("RZ00B");
        context.setLdcInfo(ldcInfo);
        context.put("_TIMEOUT", "3000");

        assertEquals("forwarded", ElasticClient.proxy(context));
        assertEquals("balance", seen[0].getMethodName());
        assertArrayEquals(new String[] { "java.lang.String", "int" }, seen[0].getMethodArgSigs());
        assertArrayEquals(new Object[] { "u1", 156 }, seen[0].getMethodArgs());
        assertEquals("RZ00B", ldcSeen[0].getTargetZone());
        assertNull("the invoke context is cleared after the call", AlipayRpcInvokeContext.getLdcInfo());

        // The elastic service's own unique name, interface plus version 1.0; the method names map
        // to a type only under this name.
        String elastic = ElasticService.class.getName() + ":1.0";
        assertEquals(ElasticServiceType.MESSAGE, ElasticChecker.checkElasticService(elastic, "proxyMsg"));
        assertEquals(ElasticServiceType.RPC, ElasticChecker.checkElasticService(elastic, "proxyRpc"));
        // The same method name on another service gives NULL, so the service name decides as well
        // as the method.
        assertEquals(ElasticServiceType.NULL, ElasticChecker.checkElasticService("com.x.Other", "proxyMsg"));

        final Object[] handled = new Object[1];
        ElasticServerHandler.getInstance().setElasticMsgHandler(new ElasticMsgHandler() {
            @Override
            public void handleMsg(Object uniformEvent, ElasticAsyncWriter out, Map<String, Object> ctx) {
                handled[0] = uniformEvent;
                out.writeResponse("consumed " + uniformEvent);
            }
        });
        final Object[] response = new Object[1];
        // The arguments arrive as the event followed by the context map, and type MESSAGE routes
        // them to the registered message handler.
        ElasticServerHandler.getInstance().handle(
            new Object[] { "event-1", new java.util.HashMap<String, Object>() },
            responseObject -> response[0] = responseObject, ElasticServiceType.MESSAGE);
        assertEquals("event-1", handled[0]);
        // "consumed " plus "event-1" gives the text, found inside the response object as its app
        // response.
        assertEquals("consumed event-1", ((HSFResponse) response[0]).getAppResponse());
    }
}
