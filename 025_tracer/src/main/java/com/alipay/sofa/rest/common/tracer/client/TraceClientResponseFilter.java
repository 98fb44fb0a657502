/*
 * Client-side response filter that completes the span opened by TraceClientRequestFilter. It takes
 * the current log context, records the response length on it, and then reports the HTTP status to
 * the tracer through clientRecv.
 */
package com.alipay.sofa.rest.common.tracer.client;

import com.alipay.common.tracer.TracerFactory;
import com.alipay.common.tracer.context.AbstractLogContext;
import com.alipay.common.tracer.context.SofaRestLogContext;
import com.alipay.common.tracer.tracer.SofaRestTracer;

import java.io.IOException;

import javax.annotation.Priority;
import javax.ws.rs.client.ClientRequestContext;
import javax.ws.rs.client.ClientResponseContext;
import javax.ws.rs.client.ClientResponseFilter;
import javax.ws.rs.ext.Provider;

/**
 * client trace response relative
 *
 */
@Provider
@Priority(100)
public class TraceClientResponseFilter implements ClientResponseFilter {

  @Override
  public void filter(ClientRequestContext requestContext, ClientResponseContext responseContext)
                                                                                                throws IOException {
    SofaRestTracer sofaRestTracer = TracerFactory.getSofaRestTracer();
    SofaRestLogContext sofaRestLogContext = (SofaRestLogContext) AbstractLogContext.get();
    // getLength is -1 when the length is unknown, and that value is stored as is; it is set before
    // clientRecv so it is on the context when the span ends.
    sofaRestLogContext.setResponseSize(responseContext.getLength());
    // The status goes in as text; for example, 404 becomes "404".
    sofaRestTracer.clientRecv(String.valueOf(responseContext.getStatus()));
  }
}
