/*
 * Tests that JaxSignUtil and HttpSignUtil interoperate in both directions. A request signed by
 * HttpSignUtil.requestSign must pass JaxSignUtil.checkSign, and must fail once its body changes. A
 * response signed by JaxSignUtil.sign must pass HttpSignUtil.checkSign. The JAX-RS contexts are
 * dynamic proxies that return the headers, the URI info, and "POST" for any other call.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.jax;

import com.alipay.sofa.gateway.api.domain.ApiSecretKey;
import com.alipay.sofa.gateway.api.exception.ApiException;
import com.alipay.sofa.gateway.api.internal.util.sign.http.HttpSignUtil;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;

import org.junit.Test;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

public class JaxSignUtilTest {

    /**
     * One key is shared by signer and checker. assertSame then proves the checker returns the very
     * key object that matched.
     */
    private static final List<ApiSecretKey> KEYS = Collections.singletonList(new ApiSecretKey(
                                                     "key1", "secret"));

    /**
     * Builds a request whose headers are the signed map, with one value per name. Every unhandled
     * method returns "POST", which is also what getMethod reports.
     */
    private static ContainerRequestContext request(Map<String, String> headers) {
        MultivaluedMap<String, String> all = new MultivaluedHashMap<String, String>();
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            all.putSingle(entry.getKey(), entry.getValue());
        }
        UriInfo uriInfo = (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(),
            new Class[] { UriInfo.class }, (proxy, method, args) -> "/api/echo");
        return (ContainerRequestContext) Proxy.newProxyInstance(
            ContainerRequestContext.class.getClassLoader(),
            new Class[] { ContainerRequestContext.class }, (proxy, method, args) -> {
                switch (method.getName()) {
                    case "getHeaders":
                        return all;
                    case "getHeaderString":
                        return all.getFirst((String) args[0]);
                    case "getUriInfo":
                        return uriInfo;
                    default:
                        return "POST";
                }
            });
    }

    @Test
    public void checksSignedRequestAndSignsResponse() {
        byte[] body = "{\"a\":1}".getBytes();
        Map<String, String> signed = HttpSignUtil.requestSign("POST", "/api/echo", body, KEYS);
        assertSame(KEYS.get(0), JaxSignUtil.checkSign(request(signed), body, KEYS));
        try {
            // Same headers with a different body: the signature no longer matches, so checkSign
            // must throw ApiException.
            JaxSignUtil.checkSign(request(signed), "{\"a\":2}".getBytes(), KEYS);
            fail("a changed body passed the check");
        } catch (ApiException expected) {
        }

        MultivaluedMap<String, Object> responseHeaders = new MultivaluedHashMap<String, Object>();
        // Every response-context call returns the shared header map, so the headers that sign
        // writes land in responseHeaders.
        ContainerResponseContext response = (ContainerResponseContext) Proxy.newProxyInstance(
            ContainerResponseContext.class.getClassLoader(),
            new Class[] { ContainerResponseContext.class },
            (proxy, method, args) -> responseHeaders);
        JaxSignUtil.sign(response, body, KEYS);
        // Converts the Object-valued JAX-RS headers into the List<String> form
        // HttpSignUtil.checkSign takes, keeping the first value of each name.
        Map<String, List<String>> received = new HashMap<String, List<String>>();
        for (Map.Entry<String, List<Object>> entry : responseHeaders.entrySet()) {
            received.put(entry.getKey(), new ArrayList<String>(Collections.singletonList(
                (String) entry.getValue().get(0))));
        }
        // Verifies with the same method, path and body the response was signed for.
        assertSame(KEYS.get(0), HttpSignUtil.checkSign("POST", "/api/echo", received, body, KEYS));
    }
}
