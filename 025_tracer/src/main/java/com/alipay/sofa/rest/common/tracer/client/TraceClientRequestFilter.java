/*
 * Client-side JAX-RS request filter that starts a client span with clientSend before a request
 * goes out. It fills the returned log context with the URL, method, own application name and
 * target host, then copies its trace and RPC ids into request headers. TraceClientResponseFilter
 * later ends the span with the response status.
 */
package com.alipay.sofa.rest.common.tracer.client;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.common.tracer.tracer.SofaRestTracer;
import com.alipay.sofa.rest.config.SofaConfig;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientRequestFilter;
import javax.ws.rs.ext.Provider;

/**
 * client trace request relative
 *
 */
@Provider
@Priority(100)
public class TraceClientRequestFilter implements ClientRequestFilter {

    @Override
    public void filter(ClientRequestContext requestContext) throws IOException {
        SofaRestTracer sofaRestTracer = TracerFactory.getSofaRestTracer();
        // clientSend must run first: it returns the context whose ids are written into the headers
        // below.
        SofaRestLogContext sofaRestLogContext = sofaRestTracer.clientSend();
        //setting logcontent
        sofaRestLogContext.setUrl(requestContext.getUri().toString());
        sofaRestLogContext.setMethod(requestContext.getMethod());
        sofaRestLogContext.setCurrentApp(SofaConfig.getAppName());
        sofaRestLogContext.setTargetAddress(requestContext.getUri().getHost());
        // the ids the server's TraceRequestFilter reads, so its record joins this trace
        requestContext.getHeaders().putSingle("SOFA-TraceId", sofaRestLogContext.getTraceId());
        // putSingle replaces any value already set for the header, so an id supplied by the caller
        // is overwritten.
        requestContext.getHeaders().putSingle("SOFA-RpcId", sofaRestLogContext.getRpcId());
    }
}
