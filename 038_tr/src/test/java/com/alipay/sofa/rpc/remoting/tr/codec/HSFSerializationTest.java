/*
 * Round-trips HSF requests and responses through the TR codecs and through the remoting-layer
 * serializer. Tests change process or thread state, namely the thread's invoke context and the
 * Hessian name blacklist, and tearDown resets both so the next test starts from defaults. The
 * cases cover both accepted protocol codes and a refused one, a response read in generic mode
 * chosen by the invoke context, refusal of a blacklisted class, and a request written by
 * AlipaySofaRpcSerialization and read back from its bytes with a service header.
 */
package com.alipay.sofa.rpc.remoting.tr.codec;

import com.alipay.hessian.NameBlackListFilterManager;
import com.alipay.remoting.InvokeContext;
import com.alipay.remoting.rpc.protocol.RpcRequestCommand;
import com.alipay.remoting.rpc.tr.util.InvokeContextUtil;
import com.alipay.sofa.rpc.core.enums.SerializeFactoryType;
import com.taobao.hsf.domain.HSFRequest;
import com.taobao.hsf.domain.HSFResponse;
import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * HSF requests and responses through the TR codecs, Hessian 1 and 2, generic mode, and the
 * serialization blacklist.
 */
public class HSFSerializationTest {

    /**
     * Public, static and Serializable so the deserializer can build it by class name; that class
     * name is also what the blacklist test bans.
     */
    public static class Payload implements Serializable {
        private static final long serialVersionUID = 1L;
        String                    text;
    }

    @After
    public void tearDown() {
        // Without this reset, a generic invoke context would change how later responses are read,
        // and the blacklist would keep refusing Payload.
        InvokeContextUtil.setInvokeContext(null);
        NameBlackListFilterManager.rebuildBlackList(Collections.<String> emptyList());
    }

    private static HSFRequest request() {
        HSFRequest request = new HSFRequest();
        request.setTargetServiceUniqueName("com.example.Echo:1.0");
        request.setMethodName("echo");
        // Two arguments, a String and a primitive whose signature name is int, so the round trip
        // checks that the boxed 7 comes back equal.
        request.setMethodArgSigs(new String[] { "java.lang.String", "int" });
        request.setMethodArgs(new Object[] { "hello", 7 });
        return request;
    }

    @Test
    public void requestAndResponseRoundTripInBothHessianVersions() throws Exception {
        HSFRequestSerialization requests = new HSFRequestSerialization();
        HSFResponseSerialization responses = new HSFResponseSerialization();
        // The same checks run for each of the two protocol codes the codecs accept.
        for (byte protocol : new byte[] { 1, 4 }) {
            HSFRequest read = requests.deserialize(protocol,
                requests.serialize(protocol, request()), 0);
            assertEquals("echo", read.getMethodName());
            assertEquals("com.example.Echo:1.0", read.getTargetServiceUniqueName());
            assertArrayEquals(new Object[] { "hello", 7 }, read.getMethodArgs());

            HSFResponse response = new HSFResponse();
            Payload payload = new Payload();
            payload.text = "answer";
            response.setAppResponse(payload);
            HSFResponse back = responses.deserialize(protocol,
                responses.serialize(protocol, response), 0);
            // A response that carries only an app response must read back as not an error.
            assertFalse(back.isError());
            assertEquals("answer", ((Payload) back.getAppResponse()).text);
        }
        try {
            // Code 2 must be refused with IllegalArgumentException instead of producing bytes.
            requests.serialize((byte) 2, request());
            fail("Java serialization is refused");
        } catch (IllegalArgumentException expected) {
            // refused
        }
    }

    @Test
    public void genericCallsReadObjectsWithoutTheirClasses() throws Exception {
        HSFResponseSerialization responses = new HSFResponseSerialization();
        HSFResponse response = new HSFResponse();
        response.setErrorMsg("boom");
        // The response is written normally; only the reading side switches to generic mode.
        byte[] bytes = responses.serialize((byte) 4, response);

        InvokeContext context = new InvokeContext();
        context.put("SerializeFactoryType", SerializeFactoryType.ALL_GENERIC_SERIALIZER.getCode());
        // The generic code is placed on the thread's invoke context, which the response codec
        // consults while reading.
        InvokeContextUtil.setInvokeContext(context);
        HSFResponse generic = responses.deserialize((byte) 4, bytes, 0);
        // The error flag and message must survive a generic read.
        assertTrue(generic.isError());
        assertEquals("boom", generic.getErrorMsg());
    }

    @Test
    public void blacklistedClassesAreNotBuilt() throws Exception {
        HSFResponseSerialization responses = new HSFResponseSerialization();
        HSFResponse response = new HSFResponse();
        response.setAppResponse(new Payload());
        // The bytes are produced before the blacklist is set, so only the read meets it.
        byte[] bytes = responses.serialize((byte) 4, response);
        NameBlackListFilterManager.rebuildBlackList(Arrays.asList(Payload.class.getName()));
        try {
            responses.deserialize((byte) 4, bytes, 0);
            fail("a blacklisted class must not be deserialized");
        } catch (IOException expected) {
            // The refusal must surface as an IOException whose message mentions blacklist.
            assertTrue(expected.getMessage().contains("blacklist"));
        }
    }

    @Test
    public void remotingSerializerCarriesLegacyRequests() throws Exception {
        AlipaySofaRpcSerialization serialization = new AlipaySofaRpcSerialization();
        RpcRequestCommand sent = new RpcRequestCommand(request());
        // The same serializer code is set on the sent and the received command so both sides
        // agree.
        sent.setSerializer((byte) 1);
        // serializeHeader runs before serializeContent, the order the remoting layer uses, because
        // it stores the start time that serializeContent's finally clears.
        serialization.serializeHeader(sent, new InvokeContext());
        assertTrue(serialization.serializeContent(sent, new InvokeContext()));

        RpcRequestCommand received = new RpcRequestCommand();
        received.setSerializer((byte) 1);
        received.setContent(sent.getContent());
        // The receiving side needs the service header, which names the service whose class loader
        // reads the request.
        Map<String, String> header = new HashMap<String, String>();
        header.put("service", "com.example.Echo:1.0");
        received.setRequestHeader(header);
        // Must return true: the subclass reads request content, whereas SofaRpcSerialization
        // itself returns false for it.
        assertTrue(serialization.deserializeContent(received));
        HSFRequest read = (HSFRequest) received.getRequestObject();
        assertEquals("echo", read.getMethodName());
        assertArrayEquals(new Object[] { "hello", 7 }, read.getMethodArgs());
    }
}
