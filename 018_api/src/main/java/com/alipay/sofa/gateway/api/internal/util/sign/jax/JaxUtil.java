/*
 * Converts JAX-RS request and response header multimaps into single-valued maps for the signing
 * code, and writes signature headers back onto a response.
 */
package com.alipay.sofa.gateway.api.internal.util.sign.jax;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.core.MultivaluedMap;

public class JaxUtil {

    public static Map<String, String> getHeaders(ContainerRequestContext containerRequestContext) {
        Map<String, String> headers = new HashMap<String, String>();
        Map<String, List<String>> headerFields = containerRequestContext.getHeaders();
        for (String headerField : headerFields.keySet()
        ) {
            // getHeaderString joins multiple values of one header with commas, so each name maps
            // to exactly one string.
            String headerValue = containerRequestContext.getHeaderString(headerField);
            if (headerField == null) {
                continue;
            }
            headers.put(headerField, headerValue);
        }
        return headers;
    }

    /**
     * Response header values are Objects; getHeaderString turns them into text before they are
     * stored.
     */
    public static Map<String, String> getHeaders(ContainerResponseContext containerResponseContext) {
        Map<String, String> headers = new HashMap<String, String>();
        MultivaluedMap<String, Object> headerFields = containerResponseContext.getHeaders();
        for (String headerField : headerFields.keySet()
            ) {
            if (headerField == null) {
                continue;
            }
            headers.put(headerField, containerResponseContext.getHeaderString(headerField));
        }
        return headers;
    }

    public static void putAll2Header(ContainerResponseContext containerResponseContext, Map<String, String> headers) {
        // A null or empty map leaves the response untouched.
        if (headers == null || headers.isEmpty()) {
            return;
        }
        for (Map.Entry<String, String> itemHeader : headers.entrySet()) {
            // putSingle replaces any existing values under that name, so signing twice overwrites
            // the headers rather than appending to them.
            containerResponseContext.getHeaders().putSingle(itemHeader.getKey(), itemHeader.getValue());
        }
    }

}
